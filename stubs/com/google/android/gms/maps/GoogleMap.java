/*
 * Stand-in for Google Maps' GoogleMap (Google Maps needs Google Play services): it draws nothing and
 * records each marker and camera move with android.util.Log under the tag "GoogleMap".
 */
package com.google.android.gms.maps;

import android.util.Log;

import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap {
    GoogleMap() {
    }

    /**
     * Returns void and draws nothing, unlike Google Maps, which returns a Marker.
     */
    public void addMarker(MarkerOptions options) {
        Log.i("GoogleMap", "addMarker " + options.getTitle() + " at " + options.getPosition());
    }

    public void moveCamera(CameraUpdate update) {
        Log.i("GoogleMap", "moveCamera " + update);
    }
}
