/*
 * Stand-in for the Google Maps Android SDK (not served at a usable version, and a renderer): only
 * the members that the app calls. See README.md.
 */
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the markers, polylines and camera it is given; draws no map. The info window is the view
 * that the InfoWindowAdapter builds, shown over the map's view; a tap on it reaches the
 * OnInfoWindowClickListener.
 */
public class GoogleMap implements Marker.InfoWindowHost {
    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private final FrameLayout mapView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<Polyline> polylines = new ArrayList<Polyline>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 0);
    private InfoWindowAdapter infoWindowAdapter;
    private OnInfoWindowClickListener infoWindowClickListener;
    private Marker infoWindowMarker;
    private View infoWindow;

    GoogleMap(FrameLayout mapView) {
        this.mapView = mapView;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        return polyline;
    }

    public void clear() {
        markers.clear();
        polylines.clear();
        showInfoWindow(null);
    }

    /** The map is loaded as soon as the main thread is free: the callback follows then. */
    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        handler.post(new Runnable() {
            public void run() {
                callback.onMapLoaded();
            }
        });
    }

    public void animateCamera(CameraUpdate update) {
        camera = update.position;
    }

    public void animateCamera(CameraUpdate update, final CancelableCallback callback) {
        camera = update.position;
        handler.post(new Runnable() {
            public void run() {
                callback.onFinish();
            }
        });
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    /** Not in the real SDK: what the map holds, for tests. */
    public List<Marker> getMarkers() {
        return markers;
    }

    /** Not in the real SDK: what the map holds, for tests. */
    public List<Polyline> getPolylines() {
        return polylines;
    }

    @Override
    public void showInfoWindow(final Marker marker) {
        if (infoWindow != null) {
            mapView.removeView(infoWindow);
        }
        infoWindowMarker = marker;
        infoWindow = marker == null ? null : buildInfoWindow(marker);
        if (infoWindow != null) {
            infoWindow.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (infoWindowClickListener != null) {
                        infoWindowClickListener.onInfoWindowClick(marker);
                    }
                }
            });
            mapView.addView(infoWindow, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
    }

    @Override
    public boolean isInfoWindowShown(Marker marker) {
        return infoWindow != null && infoWindowMarker == marker;
    }

    /** The adapter's whole window, else its contents in a white frame, else title and snippet. */
    private View buildInfoWindow(Marker marker) {
        View view = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoWindow(marker);
        if (view != null) {
            return view;
        }
        view = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoContents(marker);
        if (view == null) {
            TextView text = new TextView(mapView.getContext());
            text.setTextColor(Color.BLACK);
            text.setText(marker.getTitle() + "\n" + marker.getSnippet());
            view = text;
        }
        view.setBackgroundColor(Color.WHITE);
        return view;
    }
}
