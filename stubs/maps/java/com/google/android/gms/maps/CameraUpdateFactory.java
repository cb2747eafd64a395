/*
 * Stand-in for the Google Maps Android SDK (not served at a usable version, and a renderer): only
 * the members that the app calls. See README.md.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

public class CameraUpdateFactory {
    private static final float MAX_ZOOM = 21;

    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return new CameraUpdate(position);
    }

    /**
     * Centres the bounds in a width x height pixel box less the padding, at the largest Web
     * Mercator zoom (256 px world at zoom 0) at which the bounds fit.
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        double lngFraction = (bounds.northeast.longitude - bounds.southwest.longitude) / 360;
        double latFraction = (mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude)) / (2 * Math.PI);
        double zoom = Math.min(fitZoom(width - 2 * padding, lngFraction), fitZoom(height - 2 * padding, latFraction));
        return new CameraUpdate(new CameraPosition(bounds.getCenter(), (float) Math.max(0, Math.min(MAX_ZOOM, zoom))));
    }

    private static double mercatorY(double latitude) {
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
    }

    private static double fitZoom(int pixels, double worldFraction) {
        return worldFraction <= 0 ? MAX_ZOOM : Math.log(pixels / (256 * worldFraction)) / Math.log(2);
    }
}
