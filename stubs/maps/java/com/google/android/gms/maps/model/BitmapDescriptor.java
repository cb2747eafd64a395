/*
 * Stand-in for the Google Maps Android SDK (not served at a usable version, and a renderer): only
 * the members that the app calls. See README.md.
 */
package com.google.android.gms.maps.model;

public class BitmapDescriptor {
    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
