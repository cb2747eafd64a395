package com.caltabex.networdmobileapp.GDirection;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.caltabex.networdmobileapp.R;
import com.caltabex.networdmobileapp.utility.AsyncUtil;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Asks the directions service (under the google_api_url setting) for a route, parses its XML
 * answer into a Document and hands it to the response listener on the main thread. No answer,
 * no call.
 */
public class GoogleDirection {
    private static final String TAG = "GoogleDirection";

    public interface OnDirectionResponseListener {
        void onResponse(String status, Document doc, GoogleDirection gd);
    }

    public interface OnAnimateListener {
        void onStart();

        void onProgress(int position, int duration);

        void onFinish();
    }

    private final Context mContext;
    private OnDirectionResponseListener mDirectionListener;
    private OnAnimateListener mAnimateListener;
    private boolean isLogging = false;

    public GoogleDirection(Context context) {
        mContext = context;
    }

    public void setLogging(boolean state) {
        isLogging = state;
    }

    public void setOnDirectionResponseListener(OnDirectionResponseListener listener) {
        mDirectionListener = listener;
    }

    public void setOnAnimateListener(OnAnimateListener listener) {
        mAnimateListener = listener;
    }

    /**
     * Stops a route animation. Nothing in the app starts one, so there is none to stop here.
     */
    public void cancelAnimated() {
    }

    /**
     * Requests the route from start to end; mode is driving, walking, bicycling or transit.
     */
    public void request(LatLng start, LatLng end, String mode) {
        String url = mContext.getResources().getString(R.string.google_api_url)
                + "maps/api/directions/xml?origin=" + start.latitude + "," + start.longitude
                + "&destination=" + end.latitude + "," + end.longitude
                + "&sensor=false&units=metric&mode=" + mode;
        if (isLogging) {
            Log.i(TAG, "URL : " + url);
        }
        AsyncUtil.execute(new AsyncTask<String, Void, Document>() {
            @Override
            protected Document doInBackground(String... urls) {
                try {
                    HttpResponse response = new DefaultHttpClient().execute(new HttpGet(urls[0]));
                    return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                            .parse(response.getEntity().getContent());
                } catch (Exception e) {
                    Log.e(TAG, "No directions answer", e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Document doc) {
                if (doc != null && mDirectionListener != null) {
                    String status = doc.getElementsByTagName("status").item(0).getTextContent();
                    if (isLogging) {
                        Log.i(TAG, "Status : " + status);
                    }
                    mDirectionListener.onResponse(status, doc, GoogleDirection.this);
                }
            }
        }, url);
    }

    /**
     * The route's line: the points of the answer's overview polyline, in order.
     */
    public PolylineOptions getPolyline(Document doc, int width, int color) {
        PolylineOptions options = new PolylineOptions().width(width).color(color);
        NodeList overviews = doc.getElementsByTagName("overview_polyline");
        for (int i = 0; i < overviews.getLength(); i++) {
            String encoded = ((Element) overviews.item(i)).getElementsByTagName("points").item(0).getTextContent();
            decodePoints(encoded, options);
        }
        return options;
    }

    /**
     * Reads the answer format's encoded polyline: each coordinate is the difference from the one
     * before, in 1e-5 degrees, zig-zag signed, in 5-bit groups offset by 63.
     */
    private void decodePoints(String encoded, PolylineOptions options) {
        int index = 0, lat = 0, lng = 0;
        while (index < encoded.length()) {
            int[] delta = new int[2];
            for (int k = 0; k < 2; k++) {
                int b, shift = 0, result = 0;
                do {
                    b = encoded.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                delta[k] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            }
            lat += delta[0];
            lng += delta[1];
            options.add(new LatLng(lat / 1E5, lng / 1E5));
        }
    }
}
