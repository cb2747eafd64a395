/*
 * Checks the Business model in two ways. The first writes a business to a Parcel, rewinds it,
 * rebuilds it through CREATOR and compares all 13 getters. The second sorts three businesses with
 * BComparator by their distance strings, where the expected order shows the values are compared as
 * numbers.
 */
package com.caltabex.networdmobileapp.model;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BusinessTest {

    static Business business(String id, String dist) {
        // The second constructor argument is the google id "g" + id, which comes back from
        // getGoogle_id, listed twelfth in the getter comparison.
        return new Business(id, "g" + id, "Name " + id, "Address " + id, "(217) 555-01" + id, "http://" + id + ".example/",
                "627" + id, dist, "39." + id, "-89." + id, "premium", "2", "ref-" + id);
    }

    @Test
    public void aBusinessComesBackFromAParcel() {
        Parcel parcel = Parcel.obtain();
        business("10", "1.5").writeToParcel(parcel, 0);
        // Rewinding to position 0 is required because writing leaves the position at the end,
        // where a read would find nothing.
        parcel.setDataPosition(0);
        Business copy = (Business) Business.CREATOR.createFromParcel(parcel);
        assertEquals(Arrays.asList("10", "Name 10", "Address 10", "(217) 555-0110", "http://10.example/", "62710", "1.5",
                        "39.10", "-89.10", "premium", "2", "g10", "ref-10"),
                Arrays.asList(copy.getId(), copy.getBName(), copy.getBAddress(), copy.getBTel(), copy.getWebLink(),
                        copy.getBZipCode(), copy.getBDist(), copy.getBLat(), copy.getBLon(), copy.getBPremium(), copy.getBRank(),
                        copy.getGoogle_id(), copy.getReference()));
    }

    @Test
    public void businessesSortNearestFirst() {
        List<Business> list = new ArrayList<>(Arrays.asList(business("11", "9.5"), business("12", "0.25"), business("13", "10")));
        list.sort(new BComparator());
        // Lexical order would give "0.25", "10", "9.5"; the expected 12, 11, 13 means 0.25 < 9.5 <
        // 10, a numeric comparison.
        assertEquals(Arrays.asList("12", "11", "13"), Arrays.asList(list.get(0).getId(), list.get(1).getId(), list.get(2).getId()));
    }
}
