/*
 * Checks DataAdapter's row views built with no parent. Premium rows, marked "Premium" or
 * "premium", get a yellow rlSub and a blue llMain, while other rows stay white on both. The
 * distance gets a " mi" suffix, and a phone number made only of spaces hides txtContactNo. Drawing
 * a later premium row and then passing the first row's view back in as convertView must keep its
 * colours.
 */
package com.caltabex.networdmobileapp.adapter;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import com.caltabex.networdmobileapp.R;
import com.caltabex.networdmobileapp.model.Business;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DataAdapterTest {

    static Business row(String name, String tel, String premium) {
        // Only the name, number and premium mark vary; the distance is always "2.4", which is why
        // the row shows "2.4 mi".
        return new Business(name, "", name, "1 Main St", tel, "", "62701", "2.4", "39.8", "-89.6", premium, "1", "");
    }

    static int color(View view, int id) {
        // Throws ClassCastException if the view's background is not a plain ColorDrawable.
        return ((ColorDrawable) view.findViewById(id).getBackground()).getColor();
    }

    @Test
    public void premiumRowsAreHighlightedDistanceInMilesBlankNumbersHidden() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        DataAdapter adapter = new DataAdapter(activity, new ArrayList<>(Arrays.asList(
                row("A", "(217) 555-0101", "Premium"), row("B", "  ", ""), row("C", "(217) 555-0103", "premium"))), null);
        int yellow = activity.getResources().getColor(R.color.yellow), blue = activity.getResources().getColor(R.color.blue),
                white = activity.getResources().getColor(R.color.white);

        View premium = adapter.getView(0, null, null);
        assertEquals(yellow, color(premium, R.id.rlSub));
        assertEquals(blue, color(premium, R.id.llMain));
        assertEquals("2.4 mi", ((TextView) premium.findViewById(R.id.txtDistance)).getText().toString());
        assertEquals(View.VISIBLE, premium.findViewById(R.id.txtContactNo).getVisibility());

        View plain = adapter.getView(1, null, null);
        assertEquals(white, color(plain, R.id.rlSub));
        assertEquals(white, color(plain, R.id.llMain));
        assertEquals(View.GONE, plain.findViewById(R.id.txtContactNo).getVisibility());

        // once a later premium row is drawn, an earlier one drawn again keeps its highlighting
        assertEquals(yellow, color(adapter.getView(2, null, null), R.id.rlSub));
        // Row 0's own view is handed back as convertView, so this checks both that its state
        // survives row 2 being drawn and that the recycled path keeps it.
        View again = adapter.getView(0, premium, null);
        assertEquals(yellow, color(again, R.id.rlSub));
        assertEquals(blue, color(again, R.id.llMain));
    }
}
