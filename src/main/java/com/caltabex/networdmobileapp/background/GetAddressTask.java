/*
 * Resolves a location to latitude, longitude and postal code through a geocoding web service, off
 * the main thread. doInBackground takes the address, latitude and longitude in that order. When
 * either coordinate is blank, it first geocodes the address to fill them in, and unless that step
 * sets found it then reverse-geocodes the coordinates to read a postal code. Results and any
 * user-facing error text are left in the task's fields, which onPostExecute hands to the Responder
 * on the main thread after the background work ends; onPreExecute calls onBegin before the work
 * starts.
 */
package com.caltabex.networdmobileapp.background;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;

import com.caltabex.networdmobileapp.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetAddressTask extends AsyncTask<String, Void, Boolean> {
    Activity mActivity;
    /**
     * message, lat, lon and zip are written by doInBackground and read only in onPostExecute,
     * which AsyncTask runs after the background step completes, so no other synchronisation is
     * used.
     */
    String message = "";
    String lat = "";
    String lon = "";
    String zip = "";
    /**
     * Only ever assigned false, so every return of this field reports failure. Success is reported
     * solely by the direct return in the reverse lookup.
     */
    boolean resultdata = false;
    public Responder mResponder;
    /**
     * The activity supplies the service URL and key strings. A null responder is allowed and
     * simply receives no callbacks.
     */
    public GetAddressTask(Responder responder, Activity activity) {
        mResponder = responder;
        this.mActivity = activity;
    }

    /**
     * Both methods run on the main thread: onBegin before the background work, and onComplete
     * after it with the outcome and the gathered fields.
     */
    public interface Responder {
        void onBegin();

        void onComplete(boolean success, String message, String lat, String lon, String zip);
    }

    @Override
    protected Boolean doInBackground(String... params) {
        boolean found = false;
        String geocodeUrl = "";
        // The connect timeout and the per-read socket timeout are both 5000 ms, and hitting either
        // raises an IOException that is handled below.
        int timeoutConnection = 5000;
        int timeoutSocket = 5000;
        // params must hold at least three non-null entries: address, latitude and longitude. The
        // coordinates are copied into the fields so that they reach onComplete even when no lookup
        // changes them.
        lat = params[1];
        lon = params[2];
        // No coordinates given: geocode the address first
        if (lat.trim().length() == 0 || lon.trim().length() == 0) {
            // The service base URL comes from resources. appendPath and appendQueryParameter
            // encode each segment and value, so an address such as "12 Main St" is sent with its
            // spaces escaped.
            Uri.Builder uribuilder = Uri.parse(mActivity.getResources().getString(R.string.google_api_url)).buildUpon();
            uribuilder.appendPath("maps").
                    appendPath("api").
                    appendPath("geocode").
                    appendPath("json").
                    appendQueryParameter("address", params[0]).
                    appendQueryParameter("key", mActivity.getResources().getString(R.string.google_address_api_key));

            geocodeUrl = uribuilder.build().toString();
            HttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

            HttpClient httpclient = new DefaultHttpClient(httpParameters);

            // The whole query is in the URL, and the POST carries no body.
            HttpPost httppost = new HttpPost(geocodeUrl);
            httppost.addHeader(
                    "Content-Type",
                    "text/plain");

            StringBuilder builder1 = new StringBuilder();
            // A network error ends the task with false and a message. A protocol error is only
            // logged: the body stays empty, the JSON parse below fails, and jsonObj stays null.
            try {
                HttpResponse resp = httpclient.execute(httppost);
                // The body is read as UTF-8 line by line and rejoined with newlines, which keeps
                // it valid JSON text for the parser.
                BufferedReader reader = new BufferedReader(new InputStreamReader(resp.getEntity().getContent(), "UTF-8"));
                String temp = "";
                while ((temp = reader.readLine()) != null) {
                    builder1.append(temp).append("\n");
                }

            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                message = "No internet connection, please try again later.";
                return resultdata;
            }

            // When jsonObj is null, the status switch is skipped entirely and control goes on to
            // the reverse lookup with lat and lon still as passed in.
            JSONObject jsonObj = null;
            try {
                jsonObj = new JSONObject(builder1.toString());

            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (jsonObj != null) {
                try {
                    // A missing status field throws and lands in the catch below, which reports
                    // that no location was found.
                    String status = jsonObj.getString("status");

                    // Every status other than OK sets a message, clears zip and ends the task with
                    // false. OK leads on to the reverse lookup unless found was set.
                    switch (status) {
                        case "OK": {
                            JSONArray json_result = jsonObj.getJSONArray("results");
                            System.out.println("json_result is not null");
                            if (json_result != null && json_result.length() > 0) {
                                // The coordinates are taken as strings from the first result only
                                // and replace the passed-in values, so the reverse lookup below
                                // uses them.
                                lat = json_result.getJSONObject(0).getJSONObject("geometry").getJSONObject("location").getString("lat");
                                lon = json_result.getJSONObject(0).getJSONObject("geometry").getJSONObject("location").getString("lng");

                                JSONArray components = jsonObj.getJSONArray("results").getJSONObject(0).getJSONArray("address_components");
                                for (int i = 0; i < components.length(); i++) {
                                    String type = components.getJSONObject(i).getString("types");
                                    if (type.equals("postal_code")) {
                                        zip = components.getJSONObject(0).getString("long_name");
                                        found = true;
                                        break;
                                    }
                                }
                            }
                        }
                        break;
                        case "ZERO_RESULTS":

                            message = "Sorry no location found. Try to change the location.";
                            zip = "";
                            resultdata = false;
                            return resultdata;

                        case "UNKNOWN_ERROR":

                            message = "Sorry unknown error occured.";
                            zip = "";
                            resultdata = false;
                            return resultdata;

                        case "OVER_QUERY_LIMIT":

                            message = "Sorry query limit to google places is reached.";
                            zip = "";
                            resultdata = false;
                            return resultdata;

                        case "REQUEST_DENIED":

                            message = "Sorry error occured. Request is denied.";
                            zip = "";
                            resultdata = false;
                            return resultdata;

                        case "INVALID_REQUEST":

                            message = "Sorry error occured. Invalid Request.";
                            zip = "";
                            resultdata = false;
                            return resultdata;
                        default:
                            message = "Sorry error occured.";
                            zip = "";
                            resultdata = false;
                            return resultdata;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    message = "Sorry no location found. Try to change the location.";
                    zip = "";
                    resultdata = false;
                    return resultdata;
                }
            }
        }
        // Reverse-geocode the coordinates to look up the postal code
        if (!found) {
            String reverseGeocodeUrl = "";

            // Same URL shape as the forward lookup, but queried by latlng. For example, lat 40.7
            // and lon -74.0 give latlng=40.7,-74.0, with the comma encoded by the builder.
            Uri.Builder uribuilder = Uri.parse(mActivity.getResources().getString(R.string.google_api_url)).buildUpon();
            uribuilder.appendPath("maps").
                    appendPath("api").
                    appendPath("geocode").
                    appendPath("json").
                    appendQueryParameter("latlng", lat + "," + lon).
                    appendQueryParameter("key", mActivity.getResources().getString(R.string.google_address_api_key));

            reverseGeocodeUrl = uribuilder.build().toString();
            HttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

            HttpClient httpclient = new DefaultHttpClient(httpParameters);

            HttpPost httppost = new HttpPost(reverseGeocodeUrl);
            httppost.addHeader(
                    "Content-Type",
                    "text/plain");

            StringBuilder builder1 = new StringBuilder();
            try {
                HttpResponse resp = httpclient.execute(httppost);
                BufferedReader reader = new BufferedReader(new InputStreamReader(resp.getEntity().getContent(), "UTF-8"));
                String temp = "";
                while ((temp = reader.readLine()) != null) {
                    builder1.append(temp).append("\n");
                }

            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                // Unlike the forward lookup, this does not return. The empty body then fails to
                // parse, and the task reaches the final return with false and this message.
                e.printStackTrace();
                message = "No internet connection, please try again later.";
            }
            JSONObject jsonObj = null;
            try {
                jsonObj = new JSONObject(builder1.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (jsonObj != null) {
                try {
                    String status = jsonObj.getString("status");

                    switch (status) {
                        case "OK": {
                            JSONArray json_result = jsonObj.getJSONArray("results");
                            System.out.println("json_result is not null");
                            if (json_result != null && json_result.length() > 0) {
                                JSONArray components = jsonObj.getJSONArray("results").getJSONObject(0).getJSONArray("address_components");
                                for (int i = 0; i < components.length(); i++) {
                                    System.out.println(components.getJSONObject(i));
                                    // getString on the types array returns its JSON text. A
                                    // component typed only as a postal code reads ["postal_code"]
                                    // and matches, while one with more types, such as
                                    // ["postal_code","political"], does not.
                                    String type = components.getJSONObject(i).getString("types");

                                    if (type.equals("[\"postal_code\"]")) {
                                        zip = components.getJSONObject(i).getString("long_name");
                                        // The only path that reports success, returned directly
                                        // without touching resultdata.
                                        return true;
                                    }
                                }
                            }

                        }
                        // An OK reply with no matching component ends here and reaches the final
                        // return with false and an empty message.
                        break;
                        case "ZERO_RESULTS":

                            message = "Sorry no location found. Try to change the location.";
                            zip = "";
                            resultdata = false;
                            return resultdata;

                        case "UNKNOWN_ERROR":

                            message = "Sorry unknown error occured.";
                            zip = "";
                            resultdata = false;
                            return resultdata;

                        case "OVER_QUERY_LIMIT":

                            message = "Sorry query limit to google places is reached.";
                            zip = "";
                            resultdata = false;
                            return resultdata;

                        case "REQUEST_DENIED":

                            message = "Sorry error occured. Request is denied.";
                            zip = "";
                            resultdata = false;
                            return resultdata;

                        case "INVALID_REQUEST":

                            message = "Sorry error occured. Invalid Request.";
                            zip = "";
                            resultdata = false;
                            return resultdata;
                        default:
                            message = "Sorry error occured.";
                            zip = "";
                            resultdata = false;
                            return resultdata;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    message = "Sorry no location found. Try to change the location.";
                    zip = "";
                    resultdata = false;
                    return resultdata;
                }
            }

        }
        // Reached when the forward lookup set found, when the reverse reply did not parse, or
        // after the OK case above. All of these return false.
        return resultdata;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        // onComplete receives whatever lat, lon and zip hold at the end, so on failure they may be
        // the inputs or the coordinates from the forward lookup.
        if (mResponder != null) {
            mResponder.onComplete(result, message, lat, lon, zip);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (mResponder != null) {
            mResponder.onBegin();
        }
    }
}
