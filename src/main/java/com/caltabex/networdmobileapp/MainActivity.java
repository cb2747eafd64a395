/*
 * Every path to the list goes through openList: at once when the permission check passes, or from
 * onRequestPermissionsResult once the user has answered. The position handed to the list is read a
 * single time, as text, when openList runs. The launcher keeps no state of its own, and the list's
 * return is its cue to close.
 */
package com.caltabex.networdmobileapp;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import com.caltabex.networdmobileapp.utility.GPSTrackerLD;

/**
 * The launcher: asks for the location permission where it is not granted yet, opens the business
 * list for the current position and closes when the list returns.
 */
public class MainActivity extends Activity {
    /**
     * Both codes are 1, but they belong to different channels (permission answers and activity
     * results), so they never meet in the same callback.
     */
    private static final int PERMISSION_REQUEST_CODE_LOCATION = 1, REQUEST_CODE_LIST = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (DataListActivity.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, getApplicationContext(), this)) {
            openList();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_CODE_LOCATION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The list opens whatever the answer was; after a denial GPSTrackerLD reads no position
        // and passes 0.0 for both coordinates.
        openList();
    }

    private void openList() {
        GPSTrackerLD gps = new GPSTrackerLD(this);
        Intent intent = new Intent(this, DataListActivity.class);
        // Concatenation with an empty string turns the double into text, so 39.8017 arrives as
        // "39.8017" and an unknown position as "0.0".
        intent.putExtra("latitude", gps.getLatitude() + "");
        intent.putExtra("longitude", gps.getLongitude() + "");
        // Empty zipcode and search_item open the list for the current position with no search
        // text.
        intent.putExtra("zipcode", "");
        intent.putExtra("search_item", "");
        startActivityForResult(intent, REQUEST_CODE_LIST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The list's return finishes the launcher whatever the codes are, so leaving the list
        // leaves the app.
        finish();
    }
}
