/*
 * Replaces the platform Geocoder through a Robolectric shadow named in @Config: it returns one
 * address at non-negative latitudes and none at negative ones. This lets
 * Utils.getCompleteAddressString be checked for joining non-blank address parts with ", " and for
 * giving "" when nothing is found. Utils.containsGoogleId is checked against a list whose first
 * element is null.
 */
package com.caltabex.networdmobileapp.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Address;
import android.location.Geocoder;

import com.caltabex.networdmobileapp.model.Business;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UtilsTest.GeocoderWithOneAddress.class)
public class UtilsTest {

    /** The device's geocoder: one address north of the equator, none south of it. */
    @Implements(Geocoder.class)
    public static class GeocoderWithOneAddress {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // A negative latitude gives an empty list, which the second assertion expects to
            // become "".
            if (latitude < 0) {
                return Collections.emptyList();
            }
            Address address = new Address(Locale.US);
            address.setAddressLine(0, "1 Main St");
            // The locality is a single space, so the expected "1 Main St, IL" shows that blank
            // parts are dropped along with their separator.
            address.setLocality(" ");
            address.setAdminArea("IL");
            return Collections.singletonList(address);
        }
    }

    @Test
    public void anAddressLineSkipsBlankParts() {
        assertEquals("1 Main St, IL", Utils.getCompleteAddressString(RuntimeEnvironment.getApplication(), 39.8, -89.6));
        assertEquals("", Utils.getCompleteAddressString(RuntimeEnvironment.getApplication(), -39.8, -89.6));
    }

    @Test
    public void aGoogleIdIsFoundAmongTheRowsSkippingNulls() {
        Business listed = new Business("1", "place-1", "A", "", "", "", "", "1", "", "", "", "", "");
        // The null first element means the search must skip nulls to reach the match in the second
        // element.
        List<Business> rows = Arrays.asList(null, listed);
        assertTrue(Utils.containsGoogleId(rows, "place-1"));
        assertFalse(Utils.containsGoogleId(rows, "place-2"));
    }
}
