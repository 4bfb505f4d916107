// Stand-in for Google Maps (not served by the registries here): a plain replacement, written from the app's calls.
package com.google.android.gms.maps.model;

/**
 * A marker icon: here only the hue of the default marker.
 */
public final class BitmapDescriptor {

    final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }
}
