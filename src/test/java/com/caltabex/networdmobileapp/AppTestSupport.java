package com.caltabex.networdmobileapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/** Starts the stand-in server on the port of the app's settings and opens the app as a user does. */
public abstract class AppTestSupport {
    /** Springfield, IL: a town of the stand-in's data. */
    protected static final double FIX_LAT = 39.8017, FIX_LON = -89.6437;
    protected StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.google_api_url)).getPort());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The device's part: a GPS fix at the given place. */
    static void gpsFix(double lat, double lon) {
        LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    static void grant(String... permissions) {
        shadowOf(app()).grantPermissions(permissions);
    }

    /** Starts the launcher with a GPS fix and location granted, and opens the list it starts. */
    static DataListActivity openListFromLauncher() {
        gpsFix(FIX_LAT, FIX_LON);
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        return listFrom(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    /** The list that the launcher started. */
    static DataListActivity listFrom(MainActivity launcher) {
        Intent intent = nextStarted(launcher);
        assertEquals(DataListActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(DataListActivity.class, intent).setup().get();
    }

    /** The list filled and every phone lookup back. */
    static DataListActivity openFilledList() {
        DataListActivity list = openListFromLauncher();
        waitForList(list);
        return list;
    }

    /** Waits for the search and the phone lookups it starts, and for their results on the main thread. */
    static void waitForList(final DataListActivity list) {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitUntil(() -> list.myProgressDialog != null && !list.myProgressDialog.isShowing()
                && pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        idle();
    }

    static void waitUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15000;
        idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }

    /** Runs what is due on the main thread. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The row view at a position, laid out by the list. */
    static View row(ListView listView, int position) {
        listView.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        listView.layout(0, 0, 1080, 20000);
        return listView.getChildAt(position - listView.getFirstVisiblePosition());
    }

    /** The next activity started, past the permission requests. */
    static Intent nextStarted(android.app.Activity activity) {
        Intent intent;
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent != null && intent.getAction() != null && intent.getAction().endsWith("REQUEST_PERMISSIONS"));
        return intent;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
