/*
 * Searches for businesses near a location in two passes on a background thread. It first POSTs a
 * JSON body to the app's own search server, then runs a Google Places nearby search, and both
 * passes append parsed Business objects to the shared static businessList that onPostExecute hands
 * to the Responder. doInBackground takes the keyword, latitude, longitude and zip strings and
 * fills the fields the request builders read. postRequest then runs the server call, its parser
 * and postRequestGoogle in that order. Google results whose place id is already in businessList
 * are dropped, so the server pass has to come first.
 */
package com.caltabex.networdmobileapp.background;

import android.app.Activity;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.caltabex.networdmobileapp.R;
import com.caltabex.networdmobileapp.model.Business;
import com.caltabex.networdmobileapp.utility.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The AsyncTask used to get Data from the server.
 * 
 */

public class GetDataTask extends AsyncTask<String, Void, Boolean> {

	/**
	 * JSON keys read from each server result object; TAG_ID and TAG_NAME are also read from each
	 * Google result.
	 */
	public static final String TAG_ID = "id";
	public static final String TAG_NAME = "name";
	public static final String TAG_ADDRESS = "address";
	public static final String TAG_CITY = "city";
	public static final String TAG_STATE = "state";
	public static final String TAG_TEL = "tel";
	public static final String TAG_RANK = "rank";
	public static final String TAG_WEBSITE = "website";
	public static final String TAG_DISTANCE = "distance";
	public static final String TAG_ZIPCODE = "zipcode";
	public static final String TAG_LAT = "latitude";
	public static final String TAG_LON = "longitude";
	/**
	 * Top-level array names in the server response; bTypes holds them in this order, and an
	 * array's index in that order decides the type given to its businesses.
	 */
	public static final String TAG_PREMIUM_BUSINESSES = "premium_businesses";
	public static final String TAG_BUSINESS_NAMES = "business_names";

	/**
	 * The pattern "@#" keeps one to two significant digits, so 1.2345 miles formats as "1.2" and
	 * 0.04567 as "0.046".
	 */
	private final static DecimalFormat DECIMAL_FORMAT = new DecimalFormat("@#");

	/**
	 * These are static, so every instance shares them and each new task replaces them; the list
	 * reaches the Responder by reference.
	 */
	public static ArrayList<Business> businessList;
	public static HashSet<Business> hs;
	public static List<String> bTypes;
	/**
	 * Scratch array for Location.distanceBetween, which writes the distance in metres into element
	 * 0; both distance helpers reuse it.
	 */
	private final float[] distanceArray = new float[1];

	/**
	 * These stay 0 when the coordinate strings fail to parse, and are then sent as 0.0 in both
	 * requests.
	 */
	public double lat = 0d;
	public double lon = 0d;

	String strlat = "";
	String strlon = "";
	String strzip = "";
	String search_item = "";

	private double distance = 0;

	JSONArray json_result = null;

	/**
	 * onBegin runs on the UI thread before the work, and onComplete runs after it with the status
	 * flag and the collected list.
	 */
	public static interface Responder {
		public void onBegin();

		public void onComplete(boolean result,
							   ArrayList<Business> mMatches);
	}

	public Responder mResponder;
	Activity mActivity;

	/**
	 * Creating the task allocates fresh static collections, which detaches any list a previous
	 * task handed out through these fields; the bTypes order puts premium businesses first and
	 * business names second.
	 */
	public GetDataTask(Responder responder, Activity activity) {
		mResponder = responder;
		mActivity = activity;

		businessList = new ArrayList<Business>();
		hs = new HashSet<Business>();
		bTypes = new ArrayList<String>();
		bTypes.add(TAG_PREMIUM_BUSINESSES);
		bTypes.add(TAG_BUSINESS_NAMES);

		businessList.clear();
	}

	@Override
	protected Boolean doInBackground(String... params) {

		// Expects four params in the order keyword, latitude, longitude, zip; fewer throws
		// ArrayIndexOutOfBoundsException.
		search_item = params[0];
		strlat = params[1];
		strlon = params[2];
		strzip = params[3];

		// If one value is not a number, the search still runs with that coordinate left at its
		// prior value, 0 on a new task; for example, a good latitude with a bad longitude keeps
		// the parsed latitude and a longitude of 0.
		try {
			lat = Double.parseDouble(strlat);
			lon = Double.parseDouble(strlon);
		} catch (NumberFormatException nfe) {

		}

		// postRequest returns the last HTTP status received, or 0 when no response arrived, so any
		// status, even 404 or 500, counts as success here.
		Integer rpc = postRequest();
		if (rpc == 0)
			return false;
		else
			return true;

	}

	@Override
	protected void onPostExecute(Boolean result) {

		super.onPostExecute(result);
		if (mResponder != null)
			mResponder.onComplete(result, businessList);

	}

	@Override
	protected void onPreExecute() {

		super.onPreExecute();
		if (mResponder != null)
			mResponder.onBegin();

	}

	/**
	 * Builds and sends the server request, parses the reply into businessList, then always runs
	 * the Google search as well. It returns the Google status when that call got a response,
	 * otherwise the server status, otherwise 0.
	 */
	public Integer postRequest() {

		// Both the connect and the read timeout are 20 seconds.
		int timeoutConnection = 20000;
		int timeoutSocket = 20000;
		int resp_code = 0;
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				timeoutConnection);
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		HttpClient httpclient = new DefaultHttpClient(httpParameters);
		HttpPost httppost = new HttpPost(mActivity.getResources().getString(R.string.search_server_url));
		httppost.addHeader("Content-Type", "text/plain");
		String body = "";
		// The zipcode field is added only when a zip was given; JSONObject.quote escapes the
		// keyword, while lat and long are sent as JSON strings.
		if (strzip.isEmpty()) {
			body = "{\"key\": \"YOUR_API_KEY\",\"os\":\"android\" ,  \"user\":\"mobile.app\" , \"keyword\": "
					+ JSONObject.quote(search_item) + ", \"lat\": \"" + lat + "\", \"long\": \"" + lon + "\"}";
		}else{
			body = "{\"key\": \"YOUR_API_KEY\",\"os\":\"android\", \"user\":\"mobile.app\" , \"keyword\": "
					+ JSONObject.quote(search_item) + ", \"lat\": \"" + lat + "\", \"long\": \"" + lon + "\",\"zipcode\":\"" + strzip + "\"}";
		}
		try {
			HttpEntity reqEntity = new StringEntity(body);
			httppost.setEntity(reqEntity);
		} catch (UnsupportedEncodingException e2) {
			e2.printStackTrace();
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
		}

		HttpResponse resp = null;
		try {
			System.out.println("Works Here before resp");
			resp = httpclient.execute(httppost);


			System.out.println("Works Here after resp");
			int code = resp.getStatusLine().getStatusCode();
			BufferedReader br = new BufferedReader(new InputStreamReader(resp
					.getEntity().getContent(), "UTF-8"));
			StringBuilder responseStr = new StringBuilder();
			String inputStr;
			while ((inputStr = br.readLine()) != null)
				responseStr.append(inputStr + "\n");

			resp_code = code;
			// A 404 body is read but not parsed; every other status, including error codes, goes
			// to the JSON parser.
			switch (code) {
			case 404:
				break;

			default:
				System.out.println(responseStr.capacity());

				System.out.println("RespBody ******" + responseStr.toString());
				resp_code = code;
				processJsonResponse(responseStr.toString());

			}
		} catch (ClientProtocolException e) {

			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		System.out.println("RespBody ******>>" + businessList.size());

		// Runs even when the server call failed, so Google results alone can fill the list.
		Integer rpcGoogle = postRequestGoogle(search_item);

		// 0 means Google gave no response, so the server's code is kept.
		if (rpcGoogle == 0) {

		} else {
			resp_code = rpcGoogle;
		}
		System.out.println("RespBody ******===>" + businessList.size());

		return resp_code;
	}
	/**
	 * Walks each array named in bTypes and turns its items into Business objects. count runs
	 * across both arrays, so only the first 20 items overall are kept: with 15 premium and 10
	 * named items, all 15 premium and the first 5 named are added. A missing required key in one
	 * item throws JSONException, which ends that array, and the items already gathered for it are
	 * not added.
	 */
	private void processJsonResponse(String jsonStr) {


		// Rounds the server distance to at most two decimals, so 3.14159 becomes "3.14".
		DecimalFormat df = new DecimalFormat("###.##");
		int count = 0;

		try {

			if (jsonStr != null) {

				List<Business> tempList = new ArrayList<Business>();
				JSONObject jsonObj = new JSONObject(jsonStr);
				for (int typeIndex = 0; typeIndex < bTypes.size(); typeIndex++) {
					// Both indices pass, so tempList is emptied per array and the addAll below
					// adds only the current array's items.
					if (typeIndex == 0 || typeIndex == 1 || typeIndex == 2) {

						tempList.clear();
						hs.clear();

					}

					System.out.println("The obj main6");

					try {

						// optJSONArray returns null for an absent key, so a response missing one
						// of the arrays skips it instead of throwing.
						json_result = jsonObj.optJSONArray(bTypes.get(typeIndex));

						if (json_result != null) {
							System.out.println("json_result is not null");
							json_result = jsonObj.getJSONArray(bTypes.get(typeIndex));
							// looping through all businesses of this type
							if (json_result != null) {
								System.out.println("before loop");
								for (int i = 0; i < json_result.length(); i++) {
									count = count + 1;
									JSONObject item = json_result.getJSONObject(i);
									String id = item.getString(TAG_ID);
									String google_id = "";
									// google_id is optional and stays empty when absent.
									if (item.has("google_id")) {
										google_id = item.getString("google_id");
									}
									String name = item.getString(TAG_NAME);
									String address = item.getString(TAG_ADDRESS)
											+ ", "
											+ item.getString(TAG_CITY)
											+ ", "
											+ item.getString(TAG_STATE);
									String tel = "";
									// A value of 10 or more characters is shown as (AAA) BBB-CCCC
									// from its first ten characters, so 5551234567 becomes (555)
									// 123-4567 and any extra characters are dropped; shorter
									// values pass through unchanged.
									if (item.getString(TAG_TEL).length() >= 10)
										tel = String
												.format("(%s) %s-%s",
														item.getString(TAG_TEL)
																.substring(0, 3),
														item.getString(TAG_TEL)
																.substring(3, 6),
														item.getString(TAG_TEL)
																.substring(6, 10));
									else
										tel = item.getString(TAG_TEL);
									String website = item.getString(TAG_WEBSITE);
									String zip = item.getString(TAG_ZIPCODE);
									String latitude = item.getString(TAG_LAT);
									String longitude = item.getString(TAG_LON);

									String type = "";

									// Only the first array, premium_businesses, gives items the
									// type "premium", and its items need a "top" key or getString
									// throws; items of the second array keep an empty type.
									if (typeIndex == 0) {
										type = "premium";
										System.out.println(name
												+ ": "
												+ item.getString("top")
												);
										if (typeIndex == 0 && item.getString("top").equals("1")) {
											type = "premium";
										}
									}

									// rank defaults to "1" when the key is missing.
									String rank = "1";
									if (item.has("rank")) {
										rank = item.getString("rank");
									}

									// distance must be present; a non-numeric value throws
									// NumberFormatException, which propagates out of this method.
									String dist = df.format(Double
											.parseDouble(item.getString("distance")));

									Business businessObj = new Business(id,
											google_id, name, address, tel,
											website, zip, dist, latitude,
											longitude, type, rank, "");
									// count has already been incremented, so the 21st item overall
									// and any later ones are built but not kept.
									if (count <= 20) {

										System.out
												.println(item.getString(TAG_NAME));
										tempList.add(businessObj);

									}

								}

								if (typeIndex == 0 || typeIndex == 2 || typeIndex == 1) {
									businessList.addAll(tempList);
								}

							}
						}

					} catch (JSONException e) {
						e.printStackTrace();

					}

					
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}

	}
	/**
	 * Queries the Google Places nearby search around lat/lon with the keyword, ranked by distance,
	 * as a POST with an empty text body. It returns the HTTP status, or 0 if the request threw.
	 */
	public Integer postRequestGoogle(String search_item) {

		int timeoutConnection = 20000;
		int timeoutSocket = 20000;
		int resp_code = 0;
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				timeoutConnection);
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		HttpClient httpclient = new DefaultHttpClient(httpParameters);
		// Uri.encode already escapes the keyword, so the space replacement below affects only the
		// resource strings.
		String mainUrl = mActivity.getResources().getString(R.string.google_api_url) + "maps/api/place/nearbysearch/json?keyword="
				+ Uri.encode(search_item)
				+ "&rankby=distance&location="
				+ lat
				+ ","
				+ lon
				+ "&sensor=false&key="
				+ mActivity.getResources().getString(
						R.string.google_places_api_key);

		mainUrl = mainUrl.replace(" ", "%20");
		HttpPost httppost = new HttpPost(mainUrl);
		httppost.addHeader("Content-Type", "text/plain");
		String body = "";
		try {
			HttpEntity reqEntity = new StringEntity(body);
			httppost.setEntity(reqEntity);
		} catch (UnsupportedEncodingException e2) {
			e2.printStackTrace();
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
		}

		HttpResponse resp = null;
		try {

			resp = httpclient.execute(httppost);

			int code = resp.getStatusLine().getStatusCode();
			BufferedReader br = new BufferedReader(new InputStreamReader(resp
					.getEntity().getContent(), "UTF-8"));
			StringBuilder responseStr = new StringBuilder();
			String inputStr;
			while ((inputStr = br.readLine()) != null)
				responseStr.append(inputStr + "\n");

			resp_code = code;
			// As in the server call, only a 404 skips parsing.
			switch (code) {
			case 404:
				break;

			default:

				processJsonResponseGoogle(responseStr.toString());

			}
		} catch (ClientProtocolException e) {

			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return resp_code;

	}

	/**
	 * Results are added only when status is "OK", and any other status shows a toast and adds
	 * nothing. Each result gets its distance computed locally from the task's lat/lon. It becomes
	 * a Business whose Google id is the place_id and which keeps the reference for a later details
	 * lookup.
	 */
	private void processJsonResponseGoogle(String jsonStr) {
		DecimalFormat df = new DecimalFormat("###.##");

		try {

			if (jsonStr != null) {

				List<Business> tempList = new ArrayList<Business>();
				JSONObject jsonObj = new JSONObject(jsonStr);

				try {

					// A response with no status key throws JSONException and ends parsing with
					// nothing added.
					String status = jsonObj.getString("status");
					if (status.equals("OK")) {
						json_result = jsonObj.getJSONArray("results");

						if (json_result != null) {
							System.out.println("json_result is not null");

							if (json_result != null) {
								System.out.println("before loop");
								for (int i = 0; i < json_result.length(); i++) {

									JSONObject item = json_result.getJSONObject(i);

									// id, name, vicinity, reference and place_id are required; a
									// missing one throws, ends the loop and skips the addAll, so
									// none of the results gathered so far are added.
									String id = item.getString(TAG_ID);
									String name = item.getString(TAG_NAME);
									String address = item.getString("vicinity");

									String reference = item.getString("reference");
									String placeId = item.getString("place_id");

									String tel = "";

									String dist = "";

									String website = "";
									String zip = "";
									String latitude = null;
									String longitude = null;
									// Without geometry or location, latitude and longitude stay
									// null and the distance stays empty.
									if (item.has("geometry")) {
										JSONObject jobjgeometry = item
												.getJSONObject("geometry");
										if (jobjgeometry.has("location")) {
											JSONObject jobjLocation = jobjgeometry
													.getJSONObject("location");
											latitude = jobjLocation
													.getString("lat");
											longitude = jobjLocation
													.getString("lng");
											dist = getDistance(lat, lon,
													Double.parseDouble(latitude),
													Double.parseDouble(longitude));

											Log.d("Main Activity",
													"==>Distance called " + dist);
										}
									}

									String type = "";

									Business businessObj = new Business(id,
											placeId, name, address, tel,
											website, zip, dist, latitude,
											longitude, type, "", reference);
									// The check runs against businessList as it stood before this
									// loop, since tempList is appended only afterwards.
									if (!Utils.containsGoogleId(businessList,
											placeId))
										tempList.add(businessObj);

								}
								businessList.addAll(tempList);

							}

						}
					} else {
						// This task runs off the main thread, so the status toasts are shown on it.
						mActivity.runOnUiThread(new Runnable() {
							public void run() {
								// status is read inside the Runnable; each known Places status
								// gets its own message, and any other status gets a generic one.
								if (status.equals("ZERO_RESULTS")) {

									Toast.makeText(mActivity,
											"Sorry no places found. Try to change the types of places.", Toast.LENGTH_SHORT)
											.show();
								} else if (status.equals("UNKNOWN_ERROR")) {

									Toast.makeText(mActivity,
											"Sorry unknown error occured.", Toast.LENGTH_SHORT)
											.show();
								} else if (status.equals("OVER_QUERY_LIMIT")) {

									Toast.makeText(mActivity, "Sorry query limit to google places is reached.", Toast.LENGTH_SHORT)
											.show();
								} else if (status.equals("REQUEST_DENIED")) {

									Toast.makeText(mActivity, "Sorry error occured. Request is denied.", Toast.LENGTH_SHORT)
											.show();
								} else if (status.equals("INVALID_REQUEST")) {

									Toast.makeText(mActivity, "Sorry error occured. Invalid Request.", Toast.LENGTH_SHORT)
											.show();
								} else {
									Toast.makeText(mActivity, "Sorry error occured.", Toast.LENGTH_SHORT)
											.show();
								}
							}
						});

					}

				} catch (JSONException e) {
					e.printStackTrace();

				}

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Fetches Place Details for a reference and returns its phone number, or "" on a 404 or any
	 * exception; nothing in this class calls it.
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
	 * Prefers formatted_phone_number and falls back to international_phone_number; returns "" when
	 * status is not OK, when neither field exists or when the JSON is malformed.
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

	/**
	 * Converts the straight-line metres from Location.distanceBetween to miles by multiplying by
	 * 0.621371/1000, so 5000 m gives 3.106855 miles, formatted as "3.1". It also overwrites the
	 * distance field.
	 */
	private String getDistance(final double mlat1, final double mlon1,
			final Double mlat2, final Double mlon2) {

		Location.distanceBetween(mlat1, mlon1, mlat2, mlon2, this.distanceArray);
		this.distance = this.distanceArray[0];

		// distance value in meters. Convert this to miles
		double miles = (this.distance * 0.621371) / 1000;

		String distance = DECIMAL_FORMAT.format(miles);

		return distance;
	}

	/**
	 * Computes the distance into this.distance, but always returns the fixed unit "Miles".
	 */
	public String getCalculatedDistanceUnit(final double mlat1,
			final double mlon1, final Double mlat2, final Double mlon2) {

		Location.distanceBetween(mlat1, mlon1, mlat2, mlon2, this.distanceArray);
		this.distance = this.distanceArray[0];

		String unit = "Miles";

		return unit;
	}

	/**
	 * Haversine great-circle distance on a sphere of radius 6371, returned in kilometres, unlike
	 * getDistance, which returns miles. Two points one degree of latitude apart give about 111.2
	 * km.
	 */
	public double CalculationByDistance(LatLng StartP, LatLng EndP) {
		int Radius = 6371;// radius of earth in Km
		double lat1 = StartP.latitude;
		double lat2 = EndP.latitude;
		double lon1 = StartP.longitude;
		double lon2 = EndP.longitude;
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double haversine = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
				* Math.sin(dLon / 2) * Math.sin(dLon / 2);
		double centralAngle = 2 * Math.asin(Math.sqrt(haversine));
		double valueResult = Radius * centralAngle;

		return valueResult;
	}


}
