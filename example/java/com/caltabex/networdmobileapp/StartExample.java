package com.caltabex.networdmobileapp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListAdapter;

import com.caltabex.networdmobileapp.model.Business;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start example (README): the app run as a phone runs it, under Robolectric. The stand-in
 * server runs, the device has a GPS fix in Springfield and the user grants location; the launcher
 * opens the list, whose rows are printed, and a screenshot of the list screen goes to target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample extends AppTestSupport {

    @Test
    public void run() throws Exception {
        DataListActivity list = openFilledList();
        ListAdapter rows = list.listView.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            Business b = (Business) rows.getItem(i);
            System.out.println(b.getBName() + " | " + b.getBAddress() + " | " + b.getBTel() + " | " + b.getBDist() + " mi");
        }
        View screen = list.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/list-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/list-screen.png");
    }
}
