package com.brimerex.installs;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stands in for the device's geocoding service in tests: an address geocodes to the place a test
 * named for it; any other address has no match. Robolectric's own shadow leaves the synchronous
 * lookup that MapDetailFragment makes waiting for a service that never answers.
 */
@Implements(Geocoder.class)
public class GeocoderShadow {

    /** Places by the start of their address. */
    public static final Map<String, double[]> PLACES = new HashMap<>();

    /**
     * Reports a geocoder as available, so code that checks for one goes on to the lookup.
     */
    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults, double lowerLeftLatitude,
                                                 double lowerLeftLongitude, double upperRightLatitude, double upperRightLongitude) {
        List<Address> addresses = new ArrayList<>();
        for (Map.Entry<String, double[]> place : PLACES.entrySet()) {
            // Each key that begins the name is a match. With HashMap order, which matches fill
            // maxResults is not fixed: "1420" and "1420 Birchwood" both match "1420 Birchwood
            // Ave", so with maxResults 1 either could be returned.
            if (locationName.startsWith(place.getKey()) && addresses.size() < maxResults) {
                Address address = new Address(Locale.US);
                address.setLatitude(place.getValue()[0]);
                address.setLongitude(place.getValue()[1]);
                addresses.add(address);
            }
        }
        // An unmatched address gives an empty list, never null.
        return addresses;
    }
}
