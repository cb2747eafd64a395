/*
 * Shows the route on a map between the user's position and a place, both passed in as string
 * extras. The screen lets the user switch the travel mode and call the place. onCreate reads the
 * extras, wires the buttons through InitIds and draws the driving route via changeMode, which
 * restyles the three mode buttons and passes a mode string to loadMapRoute. loadMapRoute asks a
 * fresh GoogleDirection for the route; its response callback draws the polyline and two markers,
 * fits the camera once the map has loaded, and installs the info window and its click handler.
 * Clicking the destination's info window dials tel, going through the runtime permission request
 * where needed, and onRequestPermissionsResult completes that call once it is granted.
 */
package com.caltabex.networdmobileapp;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.caltabex.networdmobileapp.GDirection.GoogleDirection;

import java.util.ArrayList;

import org.w3c.dom.Document;

/**
 * Implements OnClickListener so one onClick serves the back button and the three mode buttons
 * registered in InitIds.
 */
public class RouteActivity extends FragmentActivity implements View.OnClickListener {
    /**
     * Route end points, built once in onCreate from the coordinate extras and read by every route
     * request, by the markers and by the camera callbacks.
     */
    LatLng start, end;
    double myLat, myLon, placeLat, placeLng;
    /**
     * tel is the number dialed from the destination's info window; when it is blank the phone line
     * is not shown and clicking does nothing.
     */
    String distance, tel, currentloc, destination;
    String title;
    TextView txtWalking, txtDriving, txtBicycling, txtBack;
    /**
     * Holds just the two markers of the latest response and is used to build the camera bounds.
     */
    ArrayList<Marker> mkList = new ArrayList<Marker>();
    /**
     * Last directions document delivered to the response callback.
     */
    Document mDoc;
    /**
     * Latest route requester; each loadMapRoute call replaces it, and onPause cancels its
     * animation.
     */
    GoogleDirection gd;
    /**
     * Stays null when the map fragment yields no map, in which case loadMapRoute draws nothing.
     */
    GoogleMap mMap;
    /**
     * Ties a CALL_PHONE request to its case in onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_CODE_CALL = 2;

    /**
     * Returns true only when the permission is currently granted to the given context.
     */
    public static boolean checkPermission(String strPermission, Context _c) {
        int result = ContextCompat.checkSelfPermission(_c, strPermission);
        if (result == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }
    /**
     * Order matters: InitIds must bind the views before changeMode restyles them, and start, end
     * and mMap must be set before changeMode reaches loadMapRoute. Each coordinate extra is a
     * string passed to Double.parseDouble, which throws if it is absent or not numeric.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_route);

        InitIds();

        Intent intent = getIntent();
        distance = intent.getExtras().getString("distance");
        currentloc = intent.getExtras().getString("currentloc");
        destination = intent.getExtras().getString("destination");
        myLat = Double.parseDouble(intent.getExtras().getString("myLat"));
        myLon = Double.parseDouble(intent.getExtras().getString("myLon"));
        placeLat = Double.parseDouble(intent.getExtras().getString("placeLat"));
        placeLng = Double.parseDouble(intent.getExtras().getString("placeLng"));
        title = intent.getExtras().getString("title");
        tel = intent.getExtras().getString("tel");

        // start is the user's position and end the place; the polyline request, both markers and
        // every camera move use these two.
        start = new LatLng(myLat, myLon);
        end = new LatLng(placeLat, placeLng);

        mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        // Mode 1 selects driving, so the screen opens on the driving route with that button
        // highlighted.
        changeMode(1);

    }

    /**
     * All four buttons share this activity as listener, so onClick tells them apart by comparing
     * view identity.
     */
    private void InitIds() {
        txtDriving = (TextView) findViewById(R.id.txtDriving);
        txtWalking = (TextView) findViewById(R.id.txtWalking);
        txtBicycling = (TextView) findViewById(R.id.txtBicycling);
        txtDriving.setOnClickListener(this);
        txtWalking.setOnClickListener(this);
        txtBicycling.setOnClickListener(this);

        txtBack = (TextView) findViewById(R.id.txtBack);
        txtBack.setOnClickListener(this);

    }

    @Override
    public void onPause() {
        super.onPause();
        // gd holds only the most recent GoogleDirection, so only its animation is cancelled. With no
        // map, no route was requested and gd is null.
        if (gd != null) {
            gd.cancelAnimated();
        }
    }

    /**
     * Asks for the permission; after a denial, when the system says a rationale is due, it first
     * tells why the permission is needed.
     */
    public void requestPermission(String strPermission, int perCode, Activity _a) {
        if (!ActivityCompat.shouldShowRequestPermissionRationale(_a, strPermission)) {
            ActivityCompat.requestPermissions(_a, new String[]{strPermission}, perCode);
            // callback onRequestPermissionsResult
        } else {
            Toast.makeText(_a, "This permission is needed for this action, please allow it.", Toast.LENGTH_LONG).show();
            ActivityCompat.requestPermissions(_a, new String[]{strPermission}, perCode);
        }
    }

    /**
     * Only the call request code is handled. On a grant it rechecks the permission before dialing
     * tel and asks again if the check fails; a denial only shows a toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case PERMISSION_REQUEST_CODE_CALL: {
                // An empty grantResults array is treated the same as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (checkPermission(Manifest.permission.CALL_PHONE, getApplicationContext())) {
                        Intent callIntent = new Intent(Intent.ACTION_CALL);
                        // The tel URI makes ACTION_CALL dial the stored number rather than open a
                        // dialer for editing.
                        callIntent.setData(Uri.parse("tel:" + tel));
                        startActivity(callIntent);
                    } else {
                        requestPermission(Manifest.permission.CALL_PHONE, PERMISSION_REQUEST_CODE_CALL, RouteActivity.this);
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "Permission Denied, You cannot call.", Toast.LENGTH_LONG).show();
                }
                break;

            }
        }

    }

    /**
     * Each mode button passes its number to changeMode, which redraws the route; back closes the
     * activity.
     */
    @Override
    public void onClick(View v) {
        if (v == txtBack) {
            finish();

        } else if (v == txtDriving) {
            changeMode(1);

        } else if (v == txtWalking) {
            changeMode(2);

        } else if (v == txtBicycling) {
            changeMode(3);
        }
    }

    /**
     * Maps the number to the mode string sent with the request: 1 is driving, 2 walking and 3
     * transit. The chosen button gets the filled blue background with white text, and the other
     * two get the white rounded background with blue text. Any other number skips restyling and
     * still loads a route with the walking default.
     */
    public void changeMode(int mode) {
        String finalmode = "walking";
        if (mode == 1) {
            finalmode = "driving";
            // From Lollipop the drawables are resolved with the current theme; older releases use
            // the overload without a theme.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                txtDriving.setBackgroundDrawable(getResources().getDrawable(R.drawable.fullrounded_edittext_blue, getBaseContext().getTheme()));
                txtDriving.setTextColor(getResources().getColor(R.color.white));
                txtWalking.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_corners_white, getBaseContext().getTheme()));
                txtWalking.setTextColor(getResources().getColor(R.color.blue));
                txtBicycling.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_corners_white, getBaseContext().getTheme()));
                txtBicycling.setTextColor(getResources().getColor(R.color.blue));
            } else {
                txtDriving.setBackgroundDrawable(getResources().getDrawable(R.drawable.fullrounded_edittext_blue));
                txtDriving.setTextColor(getResources().getColor(R.color.white));
                txtWalking.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_corners_white));
                txtWalking.setTextColor(getResources().getColor(R.color.blue));
                txtBicycling.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_corners_white));
                txtBicycling.setTextColor(getResources().getColor(R.color.blue));
            }
        } else if (mode == 2) {
            finalmode = "walking";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                txtDriving.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_corners_white, getBaseContext().getTheme()));
                txtDriving.setTextColor(getResources().getColor(R.color.blue));
                txtWalking.setBackgroundDrawable(getResources().getDrawable(R.drawable.fullrounded_edittext_blue, getBaseContext().getTheme()));
                txtWalking.setTextColor(getResources().getColor(R.color.white));
                txtBicycling.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_corners_white, getBaseContext().getTheme()));
                txtBicycling.setTextColor(getResources().getColor(R.color.blue));
            } else {
                txtDriving.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_corners_white));
                txtDriving.setTextColor(getResources().getColor(R.color.blue));
                txtWalking.setBackgroundDrawable(getResources().getDrawable(R.drawable.fullrounded_edittext_blue));
                txtWalking.setTextColor(getResources().getColor(R.color.white));
                txtBicycling.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_corners_white));
                txtBicycling.setTextColor(getResources().getColor(R.color.blue));
            }
        } else if (mode == 3) {
            finalmode = "transit";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                txtDriving.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_corners_white, getBaseContext().getTheme()));
                txtDriving.setTextColor(getResources().getColor(R.color.blue));
                txtWalking.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_corners_white, getBaseContext().getTheme()));
                txtWalking.setTextColor(getResources().getColor(R.color.blue));
                txtBicycling.setBackgroundDrawable(getResources().getDrawable(R.drawable.fullrounded_edittext_blue, getBaseContext().getTheme()));
                txtBicycling.setTextColor(getResources().getColor(R.color.white));
            } else {
                txtDriving.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_corners_white));
                txtDriving.setTextColor(getResources().getColor(R.color.blue));
                txtWalking.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_corners_white));
                txtWalking.setTextColor(getResources().getColor(R.color.blue));
                txtBicycling.setBackgroundDrawable(getResources().getDrawable(R.drawable.fullrounded_edittext_blue));
                txtBicycling.setTextColor(getResources().getColor(R.color.white));
            }
        }
        loadMapRoute(finalmode);
    }

    /**
     * Does nothing without a map. Clearing first removes the previous polyline and markers, so
     * switching modes shows only the new route.
     */
    public void loadMapRoute(String finalmode) {
        if (mMap != null) {
            mMap.clear();
            // A new requester is made on each call, and its listeners are registered before
            // request is invoked at the end so the response reaches them.
            gd = new GoogleDirection(RouteActivity.this);
            gd.setOnDirectionResponseListener(new GoogleDirection.OnDirectionResponseListener() {
                // Runs when the directions arrive: draws the route, adds the start and end
                // markers, then sets up the camera, the info window and call handling for them.
                public void onResponse(String status, Document doc, GoogleDirection gd) {
                    mDoc = doc;
                    mMap.addPolyline(gd.getPolyline(doc, 5, R.color.blue));

                    // The start marker's title, Current Location, is also how the info window code
                    // and the click handler recognize it.
                    final Marker startMarker = mMap.addMarker(new MarkerOptions()
                            .icon(BitmapDescriptorFactory
                                    .fromResource(R.drawable.markerblue))
                            .position(start)
                            .flat(true).snippet("")
                            .rotation(0)
                            .title("Current Location"));

                    SpannableStringBuilder mbuilder = new SpannableStringBuilder();
                    // Default snippet for the end marker, shown only when tel is blank; for a
                    // destination of Park it is a newline, Park, a newline and a space.
                    mbuilder.append("\n").append(destination).append("\n").append(" ");

                    final Marker endMarker = mMap.addMarker(new MarkerOptions()
                            .icon(BitmapDescriptorFactory
                                    .fromResource(R.drawable.markerorange))
                            .position(end)
                            .flat(true)
                            .snippet(mbuilder.toString())
                            .rotation(0)
                            .title(title));

                    // Cleared first so the bounds cover only this response's two markers, even
                    // after several mode changes.
                    mkList.clear();
                    mkList.add(startMarker);
                    mkList.add(endMarker);

                    LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
                    for (Marker marker : mkList) {
                        boundsBuilder.include(marker.getPosition());
                    }
                    final LatLngBounds bounds = boundsBuilder.build();

                    // The camera moves wait until the map reports that it has loaded.
                    mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                        @Override
                        public void onMapLoaded() {
                            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                            Display display = wm.getDefaultDisplay();
                            DisplayMetrics metrics = new DisplayMetrics();
                            display.getMetrics(metrics);
                            int width = metrics.widthPixels;
                            int height = metrics.heightPixels;

                            // Fits both markers into a box a third of the screen in each
                            // direction, with 14 pixels of padding; on a 1080 by 1920 display that
                            // box is 360 by 640 pixels.
                            CameraUpdate boundsUpdate = CameraUpdateFactory.newLatLngBounds(bounds, width / 3, height / 3, 14);
                            CameraPosition.Builder cameraBuilder = new CameraPosition.Builder().target(end);
                            cameraBuilder.zoom(mMap.getCameraPosition().zoom);
                            CameraPosition cameraPosition = cameraBuilder.build();
                            // Centers on the destination at the current zoom before the bounds
                            // animation is started.
                            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                            mMap.animateCamera(boundsUpdate, new GoogleMap.CancelableCallback() {
                                @Override
                                public void onCancel() {

                                }

                                // After both markers are fitted, recenters on the destination at
                                // the fitted zoom and opens its info window.
                                @Override
                                public void onFinish() {
                                    CameraPosition.Builder cameraBuilder = new CameraPosition.Builder().target(end);
                                    cameraBuilder.zoom(mMap.getCameraPosition().zoom);
                                    CameraPosition cameraPosition = cameraBuilder.build();
                                    mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                                    endMarker.showInfoWindow();
                                }
                            });
                        }
                    });

                    // getInfoWindow returns null, so the default frame is kept and getInfoContents
                    // supplies the body for every marker on the map.
                    mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                        // Use default InfoWindow frame
                        @Override
                        public View getInfoWindow(Marker marker) {
                            return null;
                        }

                        // Defines the contents of the InfoWindow
                        @Override
                        public View getInfoContents(Marker marker) {
                            // Builds a vertical layout with a bold centered title, then a snippet
                            // for the destination only; the start marker shows just its title.
                            LinearLayout info = new LinearLayout(RouteActivity.this);
                            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                                    FrameLayout.LayoutParams.WRAP_CONTENT);
                            info.setOrientation(LinearLayout.VERTICAL);
                            info.setLayoutParams(params);
                            TextView title = new TextView(RouteActivity.this);
                            title.setTextColor(Color.BLACK);
                            title.setGravity(Gravity.CENTER);
                            title.setTypeface(null, Typeface.BOLD);
                            title.setText(marker.getTitle());

                            info.addView(title);

                            TextView snippet = new TextView(RouteActivity.this);
                            snippet.setTextColor(Color.BLACK);
                            snippet.setGravity(Gravity.CENTER);

                            // The comparison ignores case, so a title equal to Current Location in
                            // any case counts as the start marker.
                            if (!marker.getTitle().equalsIgnoreCase("Current Location")) {
                                // When there is a number, the snippet is rebuilt instead of using
                                // the marker's own: the destination, a blank line, a phone icon
                                // and then the number in blue.
                                if (tel.trim().length() > 0) {
                                    SpannableStringBuilder mbuilder = new SpannableStringBuilder();
                                    mbuilder.append("\n").append(destination).append("\n\n").append(" ");

                                    // The icon replaces the trailing space; with Park as
                                    // destination the text is 8 characters long, so the span
                                    // covers index 7 to 8, and the number is appended after it.
                                    mbuilder.setSpan(new ImageSpan(RouteActivity.this, R.drawable.phonem), mbuilder.length() - 1, mbuilder.length(), 0);

                                    Spannable word = new SpannableString(tel);
                                    word.setSpan(new ForegroundColorSpan(Color.BLUE), 0, word.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                                    mbuilder.append(word);

                                    snippet.setText(mbuilder);
                                    info.addView(snippet);

                                } else {
                                    snippet.setText(marker.getSnippet());
                                    info.addView(snippet);
                                }
                            }
                            return info;
                        }
                    });

                    // Only the destination's window dials, and only when tel is not blank.
                    mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                        @Override
                        public void onInfoWindowClick(Marker marker) {
                            if (!marker.getTitle().equalsIgnoreCase("Current Location")) {
                                if (tel.trim().length() > 0) {
                                    // From Marshmallow CALL_PHONE must be granted at run time, so
                                    // it is checked first and requested if missing, with the call
                                    // then made in onRequestPermissionsResult; earlier releases
                                    // dial directly.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        if (checkPermission(Manifest.permission.CALL_PHONE, getApplicationContext())) {
                                            Intent callIntent = new Intent(Intent.ACTION_CALL);
                                            callIntent.setData(Uri.parse("tel:" + tel));
                                            startActivity(callIntent);
                                        } else {
                                            requestPermission(Manifest.permission.CALL_PHONE, PERMISSION_REQUEST_CODE_CALL, RouteActivity.this);
                                        }
                                    } else {
                                        Intent callIntent = new Intent(Intent.ACTION_CALL);
                                        callIntent.setData(Uri.parse("tel:" + tel));
                                        startActivity(callIntent);
                                    }
                                }
                            }
                        }
                    });
                }
            });
            // The animation callbacks are empty; onPause still cancels the animation through gd.
            gd.setOnAnimateListener(new GoogleDirection.OnAnimateListener() {
                public void onStart() {
                }

                public void onProgress(int position, int duration) {

                }

                @Override
                public void onFinish() {
                }
            });
            gd.setLogging(true);

            // Sends start, end and the mode string; the result comes back through the response
            // listener registered above.
            gd.request(start, end, finalmode);
        }
    }
}
