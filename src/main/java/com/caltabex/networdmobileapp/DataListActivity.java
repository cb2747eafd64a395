/*
 * Shows business search results in a list and lets the user rerun the search, call a business or
 * open its route. Search terms and coordinates arrive as intent extras, and onCreate runs a
 * GetDataTask at once. Later, performSearch either reuses the device fix or first geocodes a typed
 * location through GetAddressTask, whose responder then starts GetDataTask. Every GetDataTask
 * reports to mResponderDataTask, which replaces mFinalList, rebuilds the adapter and starts a
 * GetPhoneNumberTask per row; those lookups write numbers back by index. Call and location
 * permissions resolve in onRequestPermissionsResult, with callPos carrying the tapped row across
 * the request.
 */
package com.caltabex.networdmobileapp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.caltabex.networdmobileapp.adapter.DataAdapter;
import com.caltabex.networdmobileapp.background.GetAddressTask;
import com.caltabex.networdmobileapp.background.GetDataTask;
import com.caltabex.networdmobileapp.background.GetPhoneNumberTask;
import com.caltabex.networdmobileapp.model.Business;
import com.caltabex.networdmobileapp.utility.AsyncUtil;
import com.caltabex.networdmobileapp.utility.ConnectionDetector;
import com.caltabex.networdmobileapp.utility.GPSTrackerLD;
import com.caltabex.networdmobileapp.utility.Utils;
import com.caltabex.networdmobileapp.widgets.MyProgressDialog;

import java.util.ArrayList;

public class DataListActivity extends AppCompatActivity implements View.OnClickListener, DataAdapter.OnViewClickListner {
    /**
     * Request codes that let onRequestPermissionsResult tell the location prompt apart from the
     * call prompt.
     */
    private static final int PERMISSION_REQUEST_CODE_LOCATION = 1,
            PERMISSION_REQUEST_CODE_CALL = 2;
    ListView listView;
    ImageView imageViewLogo;
    TextView txtBack, txtNoData;
    EditText edtLocation, edtPlace;
    /**
     * strLat, strLon and strZip hold the search centre, first from the intent and later from a
     * geocoded location. strCurrentLat and strCurrentLon hold the device fix set by
     * fetchLocationData and stay null until it succeeds.
     */
    String strLat, strLon, strZip, search_item, strCurrentLat, strCurrentLon;
    /**
     * Replaced wholesale by each completed GetDataTask; the row positions used by phone lookups,
     * calls and map taps all index into it.
     */
    ArrayList<Business> mFinalList = new ArrayList<>();
    DataAdapter dataAdapter;
    /**
     * Holds the search text last submitted from either field.
     */
    String strIn = "";
    /**
     * Set to this activity in onCreate and handed to every DataAdapter, so row taps reach
     * contactClick and mapClick.
     */
    public DataAdapter.OnViewClickListner monViewClickListner;
    MyProgressDialog myProgressDialog;
    GPSTrackerLD gps;
    /**
     * Row whose number is dialled once the call permission is granted; it is -1 until contactClick
     * sets it.
     */
    int callPos = -1;
    GetAddressTask mGetAddressTask;
    GetDataTask mGetDataTask;
    GetPhoneNumberTask mGetPhoneNumberTask;
    /**
     * Lookups started for the current list, kept so that the next result list can cancel them
     * before its positions are reused.
     */
    ArrayList<GetPhoneNumberTask> mPhoneNumberTasks = new ArrayList<>();

    /**
     * Static helper that returns true only when the given context holds the permission; it is used
     * before a request and again when the grant comes back.
     */
    public static boolean checkPermission(String strPermission, Context _c, Activity _a) {
        int result = ContextCompat.checkSelfPermission(_c, strPermission);
        if (result == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Runtime.getRuntime().gc();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // API 21 and later take the theme-aware getDrawable overload; older versions use the
        // one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setBackgroundDrawable(getResources().getDrawable(R.mipmap.bg, getBaseContext().getTheme()));
        } else {
            getWindow().setBackgroundDrawable(getResources().getDrawable(R.mipmap.bg));
        }
        setContentView(R.layout.activity_data_list);
        monViewClickListner = this;
        // The activity needs extras named latitude, longitude, zipcode and search_item. They are
        // read before InitIds because InitIds copies search_item and the zip into the edit fields.
        Bundle extra = getIntent().getExtras();
        strLat = extra.getString("latitude");
        strLon = extra.getString("longitude");
        strZip = extra.getString("zipcode");
        search_item = extra.getString("search_item");
        InitIds();
        // Runtime permission checks exist only from API 23; below that, the location is read
        // straight away. A denied request leaves strCurrentLat and strCurrentLon null, which later
        // blocks searches made with an empty location field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, getApplicationContext(), DataListActivity.this)) {
                fetchLocationData();
            } else {
                requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, PERMISSION_REQUEST_CODE_LOCATION, getApplicationContext(), DataListActivity.this);
            }
        } else {
            fetchLocationData();
        }
        // The first search uses the coordinates from the intent, not the device fix, and runs only
        // when a connection is reported. Otherwise the list stays empty and no message is shown.
        ConnectionDetector cd = new ConnectionDetector(DataListActivity.this);
        boolean isConnected = cd.isConnectingToInternet();
        if (isConnected) {
            mGetDataTask = new GetDataTask(mResponderDataTask, DataListActivity.this);
            AsyncUtil.execute(mGetDataTask, search_item, strLat, strLon, strZip);
        }
    }

    /**
     * Must run after setContentView so the views exist; it also fills the two fields from the
     * intent values.
     */
    private void InitIds() {
        txtNoData = (TextView) findViewById(R.id.txtNoData);
        txtBack = (TextView) findViewById(R.id.txtBack);
        listView = (ListView) findViewById(R.id.listofBusiness);
        imageViewLogo = (ImageView) findViewById(R.id.imgLogo);
        edtLocation = (EditText) findViewById(R.id.edtLocation);
        edtPlace = (EditText) findViewById(R.id.edtPlace);
        imageViewLogo.setOnClickListener(this);
        txtBack.setOnClickListener(this);
        edtPlace.setText(search_item);
        edtLocation.setText(strZip);
        // On the keyboard search action, both fields submit the place text. Returning true
        // consumes the action, so the keyboard's default handling does not also run.
        edtPlace.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    strIn = edtPlace.getText().toString();
                    performSearch(strIn);
                    handled = true;
                }
                return handled;
            }
        });
        edtLocation.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    strIn = edtPlace.getText().toString();
                    performSearch(strIn);
                    handled = true;
                }
                return handled;
            }
        });
    }

    /**
     * Picks the search centre. With no search text it shows a prompt, with an empty location field
     * it uses the device fix, and a typed location is geocoded first.
     */
    private void performSearch(String strInput) {
        Utils.closeKeyboard(DataListActivity.this);
        ConnectionDetector cd = new ConnectionDetector(DataListActivity.this);
        boolean isConnected = cd.isConnectingToInternet();
        if (isConnected) {
            String strLocation = edtLocation.getText().toString().trim();
            if (strInput.isEmpty()) {
                new AlertDialog.Builder(DataListActivity.this)
                        .setTitle("Missing Search text")
                        .setMessage("Enter Search item and try again.")
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).show();
            } else if (strLocation.isEmpty()) {
                // fetchLocationData builds these strings from doubles, so a zero coordinate reads
                // "0.0" and is treated as no fix. The zip passed along is still the one from the
                // intent or from the last geocode.
                if (strCurrentLat != null && strCurrentLon != null
                        && !strCurrentLat.equalsIgnoreCase("0.0") && !strCurrentLon.equalsIgnoreCase("0.0")) {
                    if (cd.isConnectingToInternet()) {
                        mGetDataTask = new GetDataTask(mResponderDataTask, DataListActivity.this);
                        AsyncUtil.execute(mGetDataTask, strIn, strCurrentLat, strCurrentLon, strZip);
                    } else {
                        Toast.makeText(DataListActivity.this, "No internet connection, please try again later.", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    new AlertDialog.Builder(DataListActivity.this)
                            .setTitle("Location eror")
                            .setMessage("Unable to find current location.")
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            }).show();
                }
            } else {
                if (cd.isConnectingToInternet()) {
                    mGetAddressTask = new GetAddressTask(mResponder, DataListActivity.this);
                    // Only the first of the three string arguments carries data here; mResponder
                    // takes over when the address lookup returns.
                    AsyncUtil.execute(mGetAddressTask, strLocation, "", "");
                } else {
                    Toast.makeText(DataListActivity.this, "No internet connection, please try again later.", Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            // With no connection the user can jump to Wi-Fi settings; Cancel just closes the
            // dialog.
            new AlertDialog.Builder(DataListActivity.this)
                    .setTitle("Connection failed")
                    .setMessage("This application requires network access. Please, enable mobile network or Wi-Fi.")
                    .setPositiveButton("Accept", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                    }).show();
        }
    }

    /**
     * Shared by every GetDataTask this screen starts, whether from onCreate, from a search with
     * the device fix or after a geocoded location.
     */
    GetDataTask.Responder mResponderDataTask = new GetDataTask.Responder() {
        @Override
        public void onBegin() {
            // A new non-cancelable dialog is shown for each task and dismissed in onComplete,
            // which blocks touches while results load.
            myProgressDialog = new MyProgressDialog(DataListActivity.this);
            myProgressDialog.setCancelable(false);
            myProgressDialog.show();
        }

        @Override
        public void onComplete(boolean result, ArrayList<Business> mList) {
            myProgressDialog.dismiss();
            // The list is replaced wholesale and a fresh adapter is set in both branches. Only the
            // empty-state label differs: it is shown when there are no results. Phone lookups still
            // running for the old list are cancelled, so their positions never reach the new one.
            for (GetPhoneNumberTask task : mPhoneNumberTasks) {
                task.cancel(false);
            }
            mPhoneNumberTasks.clear();
            mFinalList = mList;
            if (mFinalList.size() > 0) {
                dataAdapter = new DataAdapter(DataListActivity.this, mFinalList, monViewClickListner);
                listView.setAdapter(dataAdapter);
                listView.setDivider(null);
                listView.setDividerHeight(0);
                txtNoData.setVisibility(View.GONE);
            } else {
                dataAdapter = new DataAdapter(DataListActivity.this, mFinalList, monViewClickListner);
                listView.setAdapter(dataAdapter);
                listView.setDivider(null);
                listView.setDividerHeight(0);
                txtNoData.setVisibility(View.VISIBLE);
            }

            ConnectionDetector cd = new ConnectionDetector(DataListActivity.this);
            boolean isConnected = cd.isConnectingToInternet();
            // Without a connection the new list is still shown; only the phone lookups are
            // skipped, and a toast says so.
            if (isConnected) {
                // Phone numbers are fetched separately for each result that has a reference
                for (int i = 0; i < mFinalList.size(); i++) {
                    if (mFinalList.get(i).getReference().trim().length() > 0) {
                        // The row index i travels with the task and comes back as pos in
                        // mResponderPhoneNumberTask, which is how each number finds its row.
                        mGetPhoneNumberTask = new GetPhoneNumberTask(mResponderPhoneNumberTask, DataListActivity.this, i);
                        mPhoneNumberTasks.add(mGetPhoneNumberTask);
                        AsyncUtil.execute(mGetPhoneNumberTask, mFinalList.get(i).getReference());
                    }
                }
            } else {
                Toast.makeText(DataListActivity.this, "No internet connection, please try again later.", Toast.LENGTH_SHORT).show();
            }
        }
    };

    GetPhoneNumberTask.Responder mResponderPhoneNumberTask = new GetPhoneNumberTask.Responder() {
        @Override
        public void onBegin() {
        }

        @Override
        public void onComplete(boolean result, String phoneNumber, int pos) {
            // pos is the index that was handed to GetPhoneNumberTask when the lookup started. Only
            // lookups for the list shown arrive here: a completed search cancels the older ones.
            mFinalList.get(pos).setBTel(phoneNumber);
            // Redraws the rows so the fetched number appears in place.
            dataAdapter.notifyDataSetChanged();
        }
    };

    GetAddressTask.Responder mResponder = new GetAddressTask.Responder() {
        @Override
        public void onBegin() {
        }

        @Override
        public void onComplete(boolean result, String message, String mLat, String mLon, String mZip) {
            // On success, the geocoded coordinates and zip replace the search centre, so later map
            // taps also send this zip as currentloc. On failure, the task's message is shown as it
            // is.
            if (result) {
                strLat = mLat;
                strLon = mLon;
                strZip = mZip;
                ConnectionDetector cd = new ConnectionDetector(DataListActivity.this);
                boolean isConnected = cd.isConnectingToInternet();
                if (isConnected) {
                    mGetDataTask = new GetDataTask(mResponderDataTask, DataListActivity.this);
                    // The place text is read again when the geocode returns, rather than the value
                    // that was passed to performSearch.
                    AsyncUtil.execute(mGetDataTask, edtPlace.getText().toString(), strLat, strLon, strZip);
                } else {
                    Toast.makeText(DataListActivity.this, "No internet connection, please try again later.", Toast.LENGTH_SHORT).show();
                }
            } else {
                new AlertDialog.Builder(DataListActivity.this)
                        .setTitle("Location Error")
                        .setMessage(message)
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        }).show();
            }
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE_LOCATION:
                // An empty result array means the prompt was dismissed without an answer, and it
                // is handled like a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    fetchLocationData();
                } else {
                    Toast.makeText(getApplicationContext(), "Permission Denied, You cannot access location data.", Toast.LENGTH_LONG).show();
                }
                break;
            case PERMISSION_REQUEST_CODE_CALL:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // callPos was set by contactClick before the prompt. For example, tapping row
                    // 3 stores 3, and the call goes to mFinalList.get(3) once the grant arrives.
                    if (checkPermission(Manifest.permission.CALL_PHONE, getApplicationContext(), DataListActivity.this)) {
                        Intent callIntent = new Intent(Intent.ACTION_CALL);
                        callIntent.setData(Uri.parse("tel:" + mFinalList.get(callPos).getBTel().trim()));
                        startActivity(callIntent);
                    } else {
                        requestPermission(Manifest.permission.CALL_PHONE, PERMISSION_REQUEST_CODE_CALL, getApplicationContext(), DataListActivity.this);
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "Permission Denied, You cannot call.", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    // Asks again after a denial too, first telling why the permission is needed
    public void requestPermission(String strPermission, int perCode, Context _c, Activity _a) {
        // Both branches send the same request; the explanatory toast is added only when the
        // platform advises a rationale. _c is used for the toast and _a for the request.
        if (ActivityCompat.shouldShowRequestPermissionRationale(_a, strPermission)) {
            Toast.makeText(_c, "This permission is needed for this action, please allow it.", Toast.LENGTH_LONG).show();
            ActivityCompat.requestPermissions(_a, new String[]{strPermission}, perCode);
        } else {
            ActivityCompat.requestPermissions(_a, new String[]{strPermission}, perCode);
        }
    }

    /**
     * Reads the device fix once. If the tracker cannot provide one, it shows its settings prompt
     * and the current coordinates keep their previous values.
     */
    private void fetchLocationData() {
        gps = new GPSTrackerLD(DataListActivity.this);
        if (gps.canGetLocation()) {
            // Concatenation turns the doubles into strings: 40.5 becomes "40.5" and zero becomes
            // "0.0", the value performSearch rejects.
            strCurrentLat = gps.getLatitude() + "";
            strCurrentLon = gps.getLongitude() + "";
        } else {
            gps.showSettingsAlert();
        }
    }

    @Override
    public void onClick(View v) {
        // Views are matched by reference, since both were registered with this listener in
        // InitIds.
        if (v == imageViewLogo) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://homepage.example/"));
            startActivity(browserIntent);
        } else if (v == txtBack) {
            // Leaving through the back label reports RESULT_OK with an empty intent, the same as
            // the back key does in onBackPressed.
            Intent output = new Intent();
            setResult(RESULT_OK, output);
            finish();
        }
    }

    /**
     * callPos is saved before any permission request, so the callback can dial the same row.
     * ACTION_CALL places the call directly and needs CALL_PHONE; before API 23 that permission is
     * granted at install, so the call starts at once.
     */
    @Override
    public void contactClick(int pos) {
        callPos = pos;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkPermission(Manifest.permission.CALL_PHONE, getApplicationContext(), DataListActivity.this)) {
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                callIntent.setData(Uri.parse("tel:" + mFinalList.get(pos).getBTel().trim()));
                startActivity(callIntent);
            } else {
                requestPermission(Manifest.permission.CALL_PHONE, PERMISSION_REQUEST_CODE_CALL, getApplicationContext(), DataListActivity.this);
            }
        } else {
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            callIntent.setData(Uri.parse("tel:" + mFinalList.get(pos).getBTel().trim()));
            startActivity(callIntent);
        }
    }

    /**
     * Sends the tapped business and the user's position to RouteActivity. Each value is turned
     * into a String by concatenation, so a null field arrives as the text "null", as do the device
     * coordinates if no fix was ever read.
     */
    @Override
    public void mapClick(int pos) {
        Intent mapIntent = new Intent(DataListActivity.this, RouteActivity.class);
        mapIntent.putExtra("distance", "" + mFinalList.get(pos).getBDist());
        mapIntent.putExtra("currentloc", "" + strZip);
        mapIntent.putExtra("destination", "" + mFinalList.get(pos).getBAddress());
        mapIntent.putExtra("title", "" + mFinalList.get(pos).getBName());
        mapIntent.putExtra("tel", "" + mFinalList.get(pos).getBTel());
        // The device fix goes as myLat and myLon, while currentloc carries the search zip, so the
        // two can describe different places after a geocoded search.
        mapIntent.putExtra("myLat", "" + strCurrentLat);
        mapIntent.putExtra("myLon", "" + strCurrentLon);
        mapIntent.putExtra("placeLat", "" + mFinalList.get(pos).getBLat());
        mapIntent.putExtra("placeLng", "" + mFinalList.get(pos).getBLon());
        startActivity(mapIntent);
    }

    /**
     * Finishes with RESULT_OK instead of using the default back behaviour, so the caller sees the
     * same result as from the back label.
     */
    @Override
    public void onBackPressed() {
        Intent output = new Intent();
        setResult(RESULT_OK, output);
        finish();
    }
}
