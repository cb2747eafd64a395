/*
 * Stand-in for the Google Maps Android SDK (not served at a usable version, and a renderer): only
 * the members that the app calls. See README.md.
 */
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/** The map's view is a plain green panel that shows the info window over it. */
public class SupportMapFragment extends Fragment {
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout mapView = new FrameLayout(inflater.getContext());
        mapView.setBackgroundColor(Color.rgb(200, 225, 190));
        map = new GoogleMap(mapView);
        return mapView;
    }

    public GoogleMap getMap() {
        return map;
    }
}
