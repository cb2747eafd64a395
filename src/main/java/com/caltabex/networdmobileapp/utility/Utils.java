/*
 * Static, stateless helpers: one checks a business collection for a Google id, one hides the soft
 * keyboard, and one turns coordinates into a one-line address through reverse geocoding.
 */
package com.caltabex.networdmobileapp.utility;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.StrictMode;
import android.view.inputmethod.InputMethodManager;

import com.caltabex.networdmobileapp.model.Business;

import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * 
 * Utils class for computation of common functions within application
 *
 */
public class Utils {

    /**
     * check if the collection contains a business with the given google id
     * @param col
     * @param googleid
     * @return
     */
    public static boolean containsGoogleId(Collection<Business> col, String googleid)
    {
        // The scan stops at the first match, and an empty collection gives false. Null entries are
        // skipped. equals is called on each stored Google id, so every non-null business needs
        // one.
        boolean ret = false;
        for (Business b : col)
        {
            if (b != null)
            {
                if (b.getGoogle_id().equals(googleid))
                {
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }
    /**
     * Hides the soft keyboard from the activity's focused view
     * @param mActivity
     */
    public static void closeKeyboard(Activity mActivity)
    {
        try
        {
            // getCurrentFocus returns null when no view has focus. The NullPointerException that
            // follows is caught below, which turns the call into a no-op.
            InputMethodManager inputManager = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

            if (mActivity.getCurrentFocus().getWindowToken() != null)
            {
                // HIDE_NOT_ALWAYS leaves the keyboard up if the user opened it explicitly.
                inputManager.hideSoftInputFromWindow(mActivity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        catch (NullPointerException npe)
        {
            // DO NOTHING
        }
    }

    /**
     * Return the address using lat and long
     * @param mContext
     * @param mlatitude
     * @param mlongitude
     * @return
     */
    public static String getCompleteAddressString(Context mContext, double mlatitude, double mlongitude) {
        String strAdd = "";

        // The Geocoder lookup blocks on I/O. Permitting everything for the calling thread's policy
        // stops StrictMode from flagging it, including on the main thread.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD)
        {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());
        List<Address> addresses = null;
        try {
            // At most one result is requested. Any failure leaves addresses null, and then the
            // empty string is returned.
            addresses = geocoder.getFromLocation(mlatitude, mlongitude, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (addresses != null&& addresses.size() > 0 ) {
            String currentLocationAddress = addresses.get(0).getAddressLine(0);
            String currentCity = addresses.get(0).getLocality();
            String currentState = addresses.get(0).getAdminArea();
            // Blank or null parts are dropped, and city and state each get a ", " prefix. For
            // example, line "L", city "C" and state "S" give "L, C, S", while a blank line gives
            // ", C, S".
            strAdd += (currentLocationAddress==null || currentLocationAddress.equals("") || currentLocationAddress.trim().length()==0?"":currentLocationAddress);
            strAdd += (currentCity==null || currentCity.equals("") || currentCity.trim().length()==0?"":", "+currentCity);
            strAdd += (currentState==null || currentState.equals("") || currentState.trim().length()==0?"":", "+currentState);

        }
        return strAdd;
    }
}
