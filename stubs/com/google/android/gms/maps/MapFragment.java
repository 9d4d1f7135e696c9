/*
 * Stand-in for Google Maps' MapFragment, a renderer that needs Google Play services: its view is a
 * plain placeholder, and getMapAsync hands a GoogleMap stand-in to the callback on the main thread.
 */
package com.google.android.gms.maps;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View placeholder = new View(inflater.getContext());
        placeholder.setBackgroundColor(Color.rgb(170, 211, 223));
        return placeholder;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        // Each call gets a new GoogleMap, while Google Maps hands every callback the same one.
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(new GoogleMap()));
    }
}
