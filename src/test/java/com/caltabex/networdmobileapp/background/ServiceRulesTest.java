/*
 * Calls the background tasks' doInBackground directly on the test thread, so each result is ready
 * when the call returns, against the local test server whose port comes from search_server_url.
 * One test swaps the server for one serving 25 businesses and reads the static
 * GetDataTask.businessList that the call fills. Geocoding tests read the GetAddressTask fields
 * lat, lon, zip and message after the call; the last one stops the server to see a failed request.
 */
package com.caltabex.networdmobileapp.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;

import com.caltabex.networdmobileapp.AppTestSupport;
import com.caltabex.networdmobileapp.R;
import com.caltabex.networdmobileapp.model.Business;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ServiceRulesTest extends AppTestSupport {
    /**
     * Built with get() alone, so no lifecycle callbacks run; the activity serves only as a
     * context.
     */
    final Activity activity = Robolectric.buildActivity(Activity.class).get();

    GetAddressTask geocode(String address, String lat, String lon) {
        GetAddressTask task = new GetAddressTask(null, activity);
        // The returned flag is kept in resultdata so the tests read it next to the fields the call
        // fills.
        task.resultdata = task.doInBackground(address, lat, lon);
        return task;
    }

    @Test
    public void atMostTwentyServerRowsArePremiumFirstWithTheirNumbersFormatted() throws Exception {
        JSONArray businesses = new JSONArray();
        // Rows 10 to 24 are premium, 15 in all, and latitude rises 0.001 per row, so distance from
        // 39.80 grows with i. Even rows get ten digits, for example i = 10 gives "2175550120",
        // shown as "(217) 555-0120". Row 3 gets the seven-digit "5550103", and other odd rows get
        // no number.
        for (int i = 0; i < 25; i++) {
            businesses.put(new JSONObject().put("id", "" + i).put("name", "Shop " + i).put("category", "shop")
                    .put("address", i + " Main St").put("city", "Springfield").put("state", "IL").put("zipcode", "62701")
                    .put("tel", i == 3 ? "5550103" : i % 2 == 0 ? "21755501" + (10 + i) : "").put("website", "").put("rank", "1")
                    .put("latitude", 39.80 + i / 1000.0).put("longitude", -89.64).put("premium", i >= 10).put("top", "1"));
        }
        server.stop();
        // The new server listens on the port of search_server_url so the task's requests reach it,
        // and it answers with the 25 businesses and empty place and town arrays.
        server = StandInServer.start(Uri.parse(activity.getString(R.string.search_server_url)).getPort(),
                new JSONObject().put("businesses", businesses).put("places", new JSONArray()).put("towns", new JSONArray()));

        GetDataTask task = new GetDataTask(null, activity);
        assertTrue(task.doInBackground("shop", "39.80", "-89.64", ""));
        assertEquals(20, GetDataTask.businessList.size());
        // the 15 premium ones, then the first 5 others, nearest first
        Business first = GetDataTask.businessList.get(0), last = GetDataTask.businessList.get(19);
        // Index 0 is Shop 10, the nearest premium row. Its boolean premium comes back as the
        // string "premium", and its address is joined with the city and state.
        assertEquals("Shop 10", first.getBName());
        assertEquals("premium", first.getBPremium());
        assertEquals("(217) 555-0120", first.getBTel());
        assertEquals("10 Main St, Springfield, IL", first.getBAddress());
        // Indexes 15 to 19 hold Shops 0 to 4, the five nearest non-premium rows, so Shop 4 is last
        // and Shop 3 sits at index 18. Index 1 is Shop 11, an odd row with no number.
        assertEquals("Shop 4", last.getBName());
        assertEquals("", last.getBPremium());
        assertEquals("(217) 555-0114", last.getBTel());
        assertEquals("", GetDataTask.businessList.get(1).getBTel());
        // a number shorter than ten digits is kept as it is
        assertEquals("5550103", GetDataTask.businessList.get(18).getBTel());
    }

    @Test
    public void distancesAndPlaceDetails() {
        GetDataTask task = new GetDataTask(null, activity);
        // On the equator, one degree of longitude equals the arc on a sphere of radius 6371 km,
        // 6371 × π / 180 ≈ 111.195.
        assertEquals(111.195, task.CalculationByDistance(new LatLng(0, 0), new LatLng(0, 1)), 0.001);
        assertEquals("Miles", task.getCalculatedDistanceUnit(39.8, -89.6, 39.7, -89.7));
        assertEquals("(217) 555-0202", task.MobileNopostRequest("ref-202"));
        // An unknown reference yields "" rather than an error, and GetPhoneNumberTask also yields
        // "" for ref-207.
        assertEquals("", task.MobileNopostRequest("ref-999"));
        assertEquals("", new GetPhoneNumberTask(null, activity, 0).MobileNopostRequest("ref-207"));
    }

    @Test
    public void geocodingFindsTheTownAndItsPostalCode() {
        GetAddressTask byZip = geocode("62629", "", "");
        assertTrue(byZip.resultdata);
        assertEquals("39.6761", byZip.lat);
        assertEquals("-89.7043", byZip.lon);
        assertEquals("62629", byZip.zip);

        // With no address given, the lookup goes by position and returns that spot's postal code.
        GetAddressTask byPosition = geocode("", "39.84", "-89.54");
        assertTrue(byPosition.resultdata);
        assertEquals("62561", byPosition.zip);
    }

    @Test
    public void geocodingFailuresEndWithTheirMessages() {
        GetAddressTask unknown = geocode("Atlantis", "", "");
        assertFalse(unknown.resultdata);
        assertEquals("Sorry no location found. Try to change the location.", unknown.message);

        GetAddressTask farAway = geocode("", "10.0", "10.0");
        assertFalse(farAway.resultdata);
        assertEquals("Sorry no location found. Try to change the location.", farAway.message);

        // Coordinates that are not numbers give the invalid-request message rather than the
        // no-location one given by the two cases above.
        GetAddressTask unreadable = geocode("", "north", "west");
        assertFalse(unreadable.resultdata);
        assertEquals("Sorry error occured. Invalid Request.", unreadable.message);

        server.stop();
        GetAddressTask noServer = geocode("Chatham", "", "");
        assertFalse(noServer.resultdata);
        // When the server is unreachable, the task returns false and zip keeps its empty value.
        assertEquals("", noServer.zip);
    }
}
