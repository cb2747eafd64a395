/*
 * All reading happens once, in the constructor; the getters only return what it stored, so a new
 * instance is needed to pick up a newer position. Providers are tried in order, GPS then network,
 * and a SecurityException from a missing permission ends the reading. showSettingsAlert stands
 * apart from the reading and needs a context that can show a dialog and start an activity.
 */
package com.caltabex.networdmobileapp.utility;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

/**
 * Reads the device's last known position from the GPS provider, else from the network provider.
 * When neither provider is on (or location access is not granted), canGetLocation is false and
 * the coordinates stay 0.0.
 */
public class GPSTrackerLD {
    private final Context mContext;
    private boolean canGetLocation = false;
    private double latitude, longitude;

    public GPSTrackerLD(Context context) {
        mContext = context;
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            // Network is consulted only when GPS is off or has no last location, so a GPS position
            // always wins over a network one.
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (locationManager.isProviderEnabled(provider)) {
                    // This is set as soon as a provider is on, even if it has no last location, so
                    // canGetLocation can be true while both coordinates are still 0.0.
                    canGetLocation = true;
                    Location location = locationManager.getLastKnownLocation(provider);
                    if (location != null) {
                        latitude = location.getLatitude();
                        longitude = location.getLongitude();
                        // The first provider that has a location ends the loop; a later one never
                        // overwrites it.
                        break;
                    }
                }
            }
        } catch (SecurityException e) {
            // Resetting here also undoes a true set earlier in the loop; the coordinates stay 0.0,
            // since they are only written just before the break.
            canGetLocation = false;
        }
    }

    public boolean canGetLocation() {
        return canGetLocation;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * Offers to open the location settings, where the user can turn location on.
     */
    public void showSettingsAlert() {
        new AlertDialog.Builder(mContext)
                .setTitle("GPS settings")
                .setMessage("Location is not enabled. Do you want to go to the settings menu?")
                .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The Intent is started from the context given to the constructor, so the
                        // settings screen opens on top of that screen.
                        mContext.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel only closes the dialog; nothing else changes.
                        dialog.cancel();
                    }
                }).show();
    }
}
