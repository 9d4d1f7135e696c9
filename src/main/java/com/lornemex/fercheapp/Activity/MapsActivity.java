/*
 * Asks the site where a user or helper is and marks that spot on a Google map. onCreate hands the
 * map fragment this activity as its callback. Once the map is ready, onMapReady reads key, id and
 * type from the starting intent and fetches /get_location through SiteRequest on a new thread. It
 * parses lat and lng from the JSON answer, then goes back to the UI thread to add a marker titled
 * with the type and zoom there. A network or parse failure shows a short toast instead.
 */
package com.lornemex.fercheapp.Activity;

import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.lornemex.fercheapp.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/** Shows where the user or helper with the given id is, as the site tells it. */
public class MapsActivity extends AppCompatActivity implements OnMapReadyCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        String key = getIntent().getStringExtra("key");
        String id = getIntent().getStringExtra("id");
        String type = getIntent().getStringExtra("type");
        // SiteRequest blocks on the network, so it runs on its own thread, and every map or toast
        // call is posted back through runOnUiThread.
        new Thread(() -> {
            try {
                JSONObject location = new JSONObject(
                        SiteRequest.get(this, "/get_location?key=" + key + "&id=" + id + "&type=" + type));
                // getDouble throws JSONException when lat or lng is missing or is not a number,
                // and that ends in the toast below.
                LatLng position = new LatLng(location.getDouble("lat"), location.getDouble("lng"));
                runOnUiThread(() -> {
                    googleMap.addMarker(new MarkerOptions().position(position).title(type));
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 15));
                });
            } catch (IOException | JSONException e) {
                runOnUiThread(() -> Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show());
            }
        }).start();
    }
}
