// Stand-in for Google Maps (not served by the registries here): a plain replacement, written from the app's calls.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
