/*
 * Drives the list screen end to end under Robolectric against the local server started by
 * AppTestSupport. Each test opens the list through the launcher or builds it directly, acts as a
 * user does (typing in the two fields and pressing search, tapping rows, answering permission
 * prompts), then waits for background work and checks rows, dialogs, toasts and started intents.
 * Tests that need to order the background tasks swap AsyncTask's executor for a
 * PausedExecutorService, which runs queued tasks only on runAll, and restore it in finally so
 * later tests use the normal pool again.
 */
package com.caltabex.networdmobileapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListAdapter;

import com.caltabex.networdmobileapp.model.Business;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ListScreenTest extends AppTestSupport {

    /**
     * Names are read in adapter order, so checks on them test both which businesses show and their
     * ranking.
     */
    static List<String> names(DataListActivity list) {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = list.listView.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((Business) adapter.getItem(i)).getBName());
        }
        return names;
    }

    /**
     * Both fields are set before the search action, which is fired on the location field as the
     * keyboard's search key would fire it.
     */
    static void search(DataListActivity list, String place, String location) {
        list.edtPlace.setText(place);
        list.edtLocation.setText(location);
        list.edtLocation.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /**
     * Robolectric keeps the last AlertDialog shown, so each check sees the dialog raised by the
     * most recent action.
     */
    static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Title and message are compared as exact strings.
     */
    static void assertDialog(String title, String message) {
        AlertDialog dialog = latestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void launcherOpensTheListServerRowsFirstWithPhoneNumbers() {
        DataListActivity list = openListFromLauncher();
        Intent started = list.getIntent();
        assertEquals(FIX_LAT + "", started.getStringExtra("latitude"));
        assertEquals(FIX_LON + "", started.getStringExtra("longitude"));
        assertEquals("", started.getStringExtra("zipcode"));
        assertEquals("", started.getStringExtra("search_item"));
        // This returns only once the spinner is hidden and the thread pool is empty, so the phone
        // lookups are back as well.
        waitForList(list);

        assertFalse(list.myProgressDialog.isShowing());
        assertEquals(View.GONE, list.txtNoData.getVisibility());
        List<String> names = names(list);
        // premium businesses, then the other server rows, then the Google places the server lacks
        assertEquals("Lincoln Hardware", names.get(0));
        assertEquals("Capitol Pizza House", names.get(1));
        assertEquals("Old State Coffee", names.get(4));
        assertEquals("Union Square Pizza", names.get(12));
        // Printed in full, 23 rows; together with the next check it shows a place known to both
        // sources is listed once.
        assertEquals(23, names.size());
        assertEquals(names.indexOf("Capitol Pizza House"), names.lastIndexOf("Capitol Pizza House"));
        // the server's 10 digits are formatted; a Google row's number comes from Place Details
        assertEquals("(217) 555-0102", text(row(list.listView, 0), R.id.txtContactNo));
        assertEquals("(217) 555-0202", text(row(list.listView, 12), R.id.txtContactNo));
        // Distance is shown with two decimals and the unit.
        assertEquals("0.12 mi", text(row(list.listView, 0), R.id.txtDistance));
    }

    @Test
    public void theSpinnerShowsWhileTheSearchRunsAndWithNoServerTheNoDataLabelShows() {
        // With the server stopped the search request fails, and the paused executor holds it so
        // the spinner can be seen while it is pending.
        server.stop();
        PausedExecutorService executor = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(executor);
        try {
            DataListActivity list = openListFromLauncher();
            assertTrue(list.myProgressDialog.isShowing());
            // runAll runs the queued search on the test thread; idle then delivers its result on
            // the main looper, which hides the spinner.
            executor.runAll();
            idle();
            assertFalse(list.myProgressDialog.isShowing());
            assertEquals(0, list.listView.getAdapter().getCount());
            assertEquals(View.VISIBLE, list.txtNoData.getVisibility());
        } finally {
            ShadowPausedAsyncTask.overrideExecutor(null);
            executor.shutdown();
        }
    }

    @Test
    public void searchNearATypedTownOrZipCode() {
        DataListActivity list = openFilledList();
        search(list, "pizza", "Chatham");
        // The typed town is turned into a zip code in the background; waiting for strZip first
        // keeps waitForList from passing at once on the earlier, already finished list.
        waitUntil(() -> "62629".equals(list.strZip));
        waitForList(list);
        // the server keeps its businesses in that zip code; Google's places come nearest first
        assertEquals(List.of("Chatham Pizza Co", "Chatham Slice", "Capitol Pizza House", "Union Square Pizza",
                "Riverton Pizza Depot"), names(list));

        // A zip code typed as location is used as it is, so strZip becomes the typed value.
        search(list, "coffee", "62563");
        waitUntil(() -> "62563".equals(list.strZip));
        waitForList(list);
        assertEquals("Rochester Coffee Stop", names(list).get(0));
    }

    @Test
    public void anUnknownTownShowsTheLocationError() {
        DataListActivity list = openFilledList();
        search(list, "pizza", "Atlantis");
        // The error dialog comes only after the background lookup fails, so it is polled for
        // instead of checked at once.
        waitUntil(() -> latestDialog() != null);
        assertDialog("Location Error", "Sorry no location found. Try to change the location.");
    }

    @Test
    public void aBlankLocationSearchesNearTheGpsPosition() {
        DataListActivity list = openFilledList();
        // A blank location searches around the position the launcher passed in.
        search(list, "hardware", "");
        waitForList(list);
        assertEquals(List.of("Lincoln Hardware", "Rochester Hardware", "Springfield Tool Supply"), names(list));

        // no Google place matches: the server's rows still show, and Google's status is told
        search(list, "dentist", "");
        waitForList(list);
        assertEquals(List.of("Prairie Dental Care"), names(list));
        assertEquals("Sorry no places found. Try to change the types of places.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void phoneNumbersOfAnEarlierSearchNeverReachTheNextList() {
        // Separate executors keep each search's tasks apart, so the test decides which runs when.
        PausedExecutorService first = new PausedExecutorService(), second = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(first);
        try {
            DataListActivity list = openListFromLauncher();
            // The first search runs and its result, delivered by idle, queues that list's phone
            // lookups on the first executor, where they stay pending.
            first.runAll();
            idle();
            // the first list's phone lookups are still waiting when the next search's list shows
            ShadowPausedAsyncTask.overrideExecutor(second);
            search(list, "hardware", "");
            second.runAll();
            idle();
            // The older lookups run only after the second list is shown, and their answers reach
            // the main thread at the next idle.
            first.runAll();
            idle();
            second.runAll();
            idle();
            assertEquals(List.of("Lincoln Hardware", "Rochester Hardware", "Springfield Tool Supply"), names(list));
            // Row 2 keeps the number from its own search's lookup, none from the first list's.
            assertEquals("(217) 555-0205", text(row(list.listView, 2), R.id.txtContactNo));
        } finally {
            ShadowPausedAsyncTask.overrideExecutor(null);
            first.shutdown();
            second.shutdown();
        }
    }

    @Test
    public void searchStopsAtMissingTextMissingPositionAndNoNetwork() {
        // A GPS position exists, but location permission is never granted.
        gpsFix(FIX_LAT, FIX_LON);
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(launcher).getLastRequestedPermission().requestedPermissions[0]);
        // The launcher is told the user refused, and it still opens the list.
        launcher.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        DataListActivity list = listFrom(launcher);
        waitForList(list);

        // location denied on the list screen too: no current position
        list.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permission Denied, You cannot access location data.", ShadowToast.getTextOfLatestToast());
        search(list, "pizza", "");
        // With no current position, a blank location stops at this dialog before any request.
        assertDialog("Location eror", "Unable to find current location.");

        // Empty search text is refused even when a location is typed.
        search(list, "", "Chatham");
        assertDialog("Missing Search text", "Enter Search item and try again.");

        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the connection check fail before any request is made.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        search(list, "pizza", "Chatham");
        assertDialog("Connection failed", "This application requires network access. Please, enable mobile network or Wi-Fi.");
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, nextStarted(list).getAction());
    }

    @Test
    public void locationPermissionGrantedReadsThePositionOrOffersSettings() {
        gpsFix(FIX_LAT, FIX_LON);
        // Built directly with empty coordinate extras, the screen starts with no position of its
        // own.
        DataListActivity list = Robolectric.buildActivity(DataListActivity.class, new Intent(app(), DataListActivity.class)
                .putExtra("latitude", "").putExtra("longitude", "").putExtra("zipcode", "").putExtra("search_item", "")).setup().get();
        assertNull(list.strCurrentLat);
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        // The granted answer makes the screen read the position again, which now matches the GPS
        // position.
        list.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(FIX_LAT + "", list.strCurrentLat);
        assertEquals(FIX_LON + "", list.strCurrentLon);

        LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // With both providers off the granted answer can read nothing, and the screen offers the
        // location settings instead.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        list.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStarted(list).getAction());
    }

    @Test
    public void aTapOnANumberCallsOnceCallPhoneIsGranted() {
        DataListActivity list = openFilledList();
        // denied before: the tap tells why and asks again
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE, true);
        row(list.listView, 0).findViewById(R.id.txtContactNo).performClick();
        assertEquals("This permission is needed for this action, please allow it.", ShadowToast.getTextOfLatestToast());
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(list).getLastRequestedPermission().requestedPermissions[0]);
        // No call is started while the permission is still missing.
        assertNull(nextStarted(list));

        // Code 2 is the phone permission's request; code 1 is location's.
        list.onRequestPermissionsResult(2, new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permission Denied, You cannot call.", ShadowToast.getTextOfLatestToast());

        grant(Manifest.permission.CALL_PHONE);
        // Once granted, the call goes to the number tapped before the prompt.
        list.onRequestPermissionsResult(2, new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = nextStarted(list);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The tel URI carries the number as displayed, brackets, space and dash included.
        assertEquals("tel:(217) 555-0102", call.getData().toString());
        // granted: the next tap calls at once
        row(list.listView, 12).findViewById(R.id.txtContactNo).performClick();
        assertEquals("tel:(217) 555-0202", nextStarted(list).getData().toString());
    }

    @Test
    public void theMapIconOpensTheRouteWithTheRowsExtras() {
        DataListActivity list = openFilledList();
        row(list.listView, 1).findViewById(R.id.imgMap).performClick();
        Intent route = nextStarted(list);
        assertEquals(RouteActivity.class.getName(), route.getComponent().getClassName());
        assertEquals("Capitol Pizza House", route.getStringExtra("title"));
        assertEquals("210 S 5th St, Springfield, IL", route.getStringExtra("destination"));
        assertEquals("(217) 555-0101", route.getStringExtra("tel"));
        // Extras are text: the distance without its unit and the place's coordinates as given.
        assertEquals("0.29", route.getStringExtra("distance"));
        assertEquals("39.799", route.getStringExtra("placeLat"));
        assertEquals("-89.648", route.getStringExtra("placeLng"));
        assertEquals(FIX_LAT + "", route.getStringExtra("myLat"));
        assertEquals(FIX_LON + "", route.getStringExtra("myLon"));
        // currentloc is empty because the list was opened without a typed location.
        assertEquals("", route.getStringExtra("currentloc"));
    }

    @Test
    public void logoOpensTheHomepageAndBackClosesWithOk() {
        DataListActivity list = openFilledList();
        list.imageViewLogo.performClick();
        Intent browser = nextStarted(list);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://homepage.example/", browser.getDataString());

        // The back label finishes the screen with RESULT_OK.
        list.txtBack.performClick();
        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());

        DataListActivity other = openFilledList();
        // The hardware back key gives the same result as the back label.
        other.onBackPressed();
        assertTrue(other.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(other).getResultCode());
    }
}
