package com.brimerex.installs;

import android.os.Bundle;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

/**
 * The map inside MapDetailFragment. Once the map is ready it is handed to the parent, which then
 * draws its jobs again, since they may have been drawn before the map came.
 */
public class CustomSupportMapFragment extends SupportMapFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // This works only inside a MapDetailFragment; under any other parent the cast
                // throws.
                MapDetailFragment parent = (MapDetailFragment) getParentFragment();
                // The map is handed over before the jobs are drawn, since drawing them needs it.
                parent.setMap(googleMap);
                parent.populateMapAndListView(parent.formatter.format(parent.date), parent.getSelectedTechnician());
            }
        });
    }
}
