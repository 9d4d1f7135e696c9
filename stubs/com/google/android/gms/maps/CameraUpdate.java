/* Stand-in for Google Maps' CameraUpdate (Google Maps needs Google Play services): a target and zoom. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    private final LatLng target;
    private final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    @Override
    public String toString() {
        return "to " + target + " zoom " + zoom;
    }
}
