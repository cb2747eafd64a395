/*
 * Looks up one place's phone number on a background thread. doInBackground takes a Places
 * reference, MobileNopostRequest posts a details request whose URL is built from resource strings,
 * and ParseAndSet pulls the number out of the JSON reply. The number goes back through the
 * Responder on the UI thread together with the position given to the constructor, so the caller
 * can tell which item it belongs to.
 */
package com.caltabex.networdmobileapp.background;

import android.app.Activity;
import android.os.AsyncTask;

import com.caltabex.networdmobileapp.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The AsyncTask used to look up a place's phone number from the Google Places details API.
 * 
 */

public class GetPhoneNumberTask extends AsyncTask<String, Void, Boolean> {

	String reference = "";
	/**
	 * Passed back unchanged in onComplete; it is -1 until the constructor sets it.
	 */
	int pos = -1;
	String tel = "";
	private static final String TAG = GetPhoneNumberTask.class.getSimpleName();

	public static interface Responder {
		public void onBegin();

		public void onComplete(boolean result, String tel, int pos);
	}

	public Responder mResponder;
	Activity mActivity;

	public GetPhoneNumberTask(Responder responder, Activity activity, int pos) {
		mResponder = responder;
		mActivity = activity;
		this.pos = pos;
	}

	@Override
	protected Boolean doInBackground(String... params) {

		// Expects the reference as the first param; with none, it throws
		// ArrayIndexOutOfBoundsException.
		reference = params[0];
		tel = MobileNopostRequest(reference);
		// Always reports success; an empty tel string is how a failed lookup shows up.
		return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {

		super.onPostExecute(result);
		if (mResponder != null)
			mResponder.onComplete(result, tel, pos);

	}

	@Override
	protected void onPreExecute() {

		super.onPreExecute();
		if (mResponder != null)
			mResponder.onBegin();

	}

	/**
	 * Returns "" for a 404, an exception or unparsable JSON; a body with any other status is
	 * parsed.
	 */
	public String MobileNopostRequest(String reference) {

		int timeoutConnection = 20000;
		int timeoutSocket = 20000;
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				timeoutConnection);
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		HttpClient httpclient = new DefaultHttpClient(httpParameters);
		String urlstr = mActivity.getResources().getString(R.string.google_api_url) + "maps/api/place/details/json?reference="
				+ reference
				+ "&sensor=true&key="
				+ mActivity.getResources().getString(
						R.string.google_detail_api_key);
		// The reference is not URL-encoded, so only spaces are escaped here.
		urlstr = urlstr.replace(" ", "%20");
		HttpPost httppost = new HttpPost(urlstr);
		httppost.addHeader("Content-Type", "text/plain");
		String body = "";

		try {
			HttpEntity reqEntity = new StringEntity(body);
			httppost.setEntity(reqEntity);
		} catch (UnsupportedEncodingException e2) {
			e2.printStackTrace();
			return "";
		}
		Header[] header = null;
		try {
			header = httppost.getAllHeaders();
			for (Header header2 : header) {
				System.out.println(header2.getName() + ": "
						+ header2.getValue());
			}
		} catch (ParseException e1) {
			e1.printStackTrace();
			return "";
		}

		HttpResponse resp = null;
		try {
			resp = httpclient.execute(httppost);
			int resp_code = resp.getStatusLine().getStatusCode();
			BufferedReader br = new BufferedReader(new InputStreamReader(resp
					.getEntity().getContent(), "UTF-8"));
			StringBuilder responseStr = new StringBuilder();
			String inputStr;
			while ((inputStr = br.readLine()) != null)
				responseStr.append(inputStr + "\n");

			switch (resp_code) {
			case 404:
				break;

			default:
				System.out.println(responseStr.capacity());
				return ParseAndSet(responseStr.toString());

			}
		} catch (ClientProtocolException e) {

			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Prefers formatted_phone_number, then international_phone_number; the status check ignores
	 * case, and anything else yields "".
	 */
	private String ParseAndSet(String jsonStr) {
		String phonenumber = "";
		try {

			if (jsonStr != null) {

				JSONObject jobj = new JSONObject(jsonStr);

				if (jobj.getString("status").equalsIgnoreCase("OK")) {
					JSONObject jsonResult = jobj.getJSONObject("result");

					if (jsonResult.has("formatted_phone_number")) {
						phonenumber = jsonResult
								.getString("formatted_phone_number");
					} else if (jsonResult.has("international_phone_number")) {
						phonenumber = jsonResult
								.getString("international_phone_number");
					}
				}

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return phonenumber;
	}

}
