/*
 * Drives the route screen under Robolectric, with each test reaching it the way a user does: it
 * opens the filled list, taps a row's map icon, and starts RouteActivity with the intent that tap
 * started. Each test then waits until the map holds two markers and the second one shows its info
 * window. It then checks the map's markers, polyline and camera, the summary element of the route
 * document (mDoc), and the info window view laid over the map fragment's view. The controller
 * field keeps the activity's controller so a test can pause and resume the screen after the route
 * is drawn.
 */
package com.caltabex.networdmobileapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RouteScreenTest extends AppTestSupport {
    ActivityController<RouteActivity> controller;

    /** The route screen opened from the map icon of a row of the started app's list. */
    RouteActivity openRoute(int row) {
        DataListActivity list = openFilledList();
        row(list.listView, row).findViewById(R.id.imgMap).performClick();
        // setup() runs the lifecycle through resume, so the map fragment's view exists before the
        // route is awaited.
        controller = Robolectric.buildActivity(RouteActivity.class, nextStarted(list)).setup();
        RouteActivity route = controller.get();
        waitForRoute(route);
        return route;
    }

    static void waitForRoute(RouteActivity route) {
        // Waiting on the marker count alone is not enough: the info window for marker 1, the
        // destination, appears only after the route is drawn, and infoWindow() reads it as the map
        // view's first child.
        waitUntil(() -> route.mMap.getMarkers().size() == 2 && route.mMap.getMarkers().get(1).isInfoWindowShown());
    }

    static String routeMode(RouteActivity route) {
        // Throws if mDoc is null, because item(0) and the document are read without checks; the
        // mode-button test therefore checks mDoc before calling this.
        return route.mDoc.getElementsByTagName("summary").item(0).getTextContent();
    }

    /** The info window's view, shown over the map's view. */
    static LinearLayout infoWindow(RouteActivity route) {
        ViewGroup mapView = (ViewGroup) route.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        // The map fragment's FrameLayout has no child other than the info window, and
        // GoogleMap.showInfoWindow removes the old window before adding a new one, so child 0 is
        // always the current window.
        return (LinearLayout) mapView.getChildAt(0);
    }

    static void assertNear(LatLng expected, LatLng actual) {
        // A tolerance of 1e-5 degrees on each axis absorbs rounding in the decoded polyline and in
        // the bounds centre.
        assertEquals(expected.latitude, actual.latitude, 1e-5);
        assertEquals(expected.longitude, actual.longitude, 1e-5);
    }

    @Test
    public void theRouteIsDrawnWithBothMarkersAndTheDestinationsInfoWindow() {
        RouteActivity route = openRoute(1);
        LatLng here = new LatLng(FIX_LAT, FIX_LON), place = new LatLng(39.799, -89.648);
        assertEquals("driving", routeMode(route));
        List<LatLng> points = route.mMap.getPolylines().get(0).getPoints();
        // Eleven points run from index 0 at the current position to index 10 at the place; index
        // 5, the middle one, is expected at the average of the two ends.
        assertEquals(11, points.size());
        assertNear(here, points.get(0));
        assertNear(new LatLng((FIX_LAT + 39.799) / 2, (FIX_LON - 89.648) / 2), points.get(5));
        assertNear(place, points.get(10));

        Marker current = route.mMap.getMarkers().get(0), destination = route.mMap.getMarkers().get(1);
        assertEquals("Current Location", current.getTitle());
        assertNear(here, current.getPosition());
        assertEquals("Capitol Pizza House", destination.getTitle());
        assertNear(place, destination.getPosition());
        assertNear(place, route.mMap.getCameraPosition().target);

        LinearLayout info = infoWindow(route);
        assertEquals("Capitol Pizza House", ((TextView) info.getChildAt(0)).getText().toString());
        // With a number, the text is a newline, the address, a blank line, then a space and the
        // number; compare the number-less place, which ends after the address with a newline and a
        // space.
        assertEquals("\n210 S 5th St, Springfield, IL\n\n (217) 555-0101", ((TextView) info.getChildAt(1)).getText().toString());
    }

    @Test
    public void eachModeButtonRequestsItsRouteAndIsHighlighted() {
        RouteActivity route = openRoute(1);
        TextView[] buttons = {route.txtDriving, route.txtWalking, route.txtBicycling};
        // modes[i] is the summary text expected after buttons[i] is pressed.
        String[] modes = {"driving", "walking", "transit"};
        // Pressing walking, then bicycling, then driving means every press leaves the current
        // mode; the screen opens in driving, so pressing driving first would let the wait pass on
        // the old route.
        for (int pressed : new int[]{1, 2, 0}) {
            buttons[pressed].performClick();
            // mDoc is checked first so routeMode cannot throw on a null document while a new
            // request is in flight.
            waitUntil(() -> route.mDoc != null && routeMode(route).equals(modes[pressed]) && route.mMap.getMarkers().size() == 2);
            waitForRoute(route);
            for (int i = 0; i < 3; i++) {
                // Exactly one button, the one just pressed, must have white text, and the other
                // two must be blue.
                assertEquals(route.getResources().getColor(i == pressed ? R.color.white : R.color.blue), buttons[i].getCurrentTextColor());
            }
        }
    }

    @Test
    public void aTapOnTheInfoWindowCallsOnceCallPhoneIsGranted() {
        RouteActivity route = openRoute(1);
        // denied before: the tap tells why and asks again
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE, true);
        infoWindow(route).performClick();
        assertEquals("This permission is needed for this action, please allow it.", ShadowToast.getTextOfLatestToast());
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(route).getLastRequestedPermission().requestedPermissions[0]);
        grant(Manifest.permission.CALL_PHONE);
        // The result callback is invoked directly with request code 2 and a granted result; the
        // ACTION_CALL intent is expected only after this.
        route.onRequestPermissionsResult(2, new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = nextStarted(route);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:(217) 555-0101", call.getDataString());
    }

    @Test
    public void aPlaceWithNoNumberShowsItsAddressOnlyAndCallsNobody() {
        // Permission is granted before the screen opens, so a null nextStarted below can only mean
        // that the tap found no number to call.
        grant(Manifest.permission.CALL_PHONE);
        RouteActivity route = openRoute(4);
        LinearLayout info = infoWindow(route);
        assertEquals("Old State Coffee", ((TextView) info.getChildAt(0)).getText().toString());
        assertEquals("\n12 N 6th St, Springfield, IL\n ", ((TextView) info.getChildAt(1)).getText().toString());
        info.performClick();
        assertNull(nextStarted(route));
    }

    @Test
    public void pauseAfterARouteThenBackClosesTheScreen() {
        RouteActivity route = openRoute(1);
        // A pause and resume after the route is drawn must not clear the map: the polyline is
        // still there when Back finishes the screen.
        controller.pause().resume();
        route.txtBack.performClick();
        assertTrue(route.isFinishing());
        assertFalse(route.mMap.getPolylines().isEmpty());
    }
}
