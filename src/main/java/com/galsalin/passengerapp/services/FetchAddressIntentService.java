/*
 * Turns a Location passed in the starting Intent into an address and reports the outcome to a
 * ResultReceiver passed in the same Intent. onHandleIntent runs on the IntentService worker
 * thread: it reads the receiver first, then the location, then looks up addresses through
 * HttpRequests.getGeocodedAddress using the app's current locale. It hands every outcome to
 * deliverResultToReceiver, which reads mReceiver, so the receiver must be stored before any
 * delivery. The result code is Constants.SUCCESS_RESULT or Constants.FAILURE_RESULT, and
 * Constants.RESULT_DATA_KEY holds either an Address or an error string.
 */
package com.galsalin.passengerapp.services;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.galsalin.passengerapp.R;
import com.galsalin.passengerapp.utils.Constants;
import com.galsalin.passengerapp.utils.HttpRequests;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FetchAddressIntentService extends IntentService {

    private static final String TAG = "FetchAddressIS";

    protected ResultReceiver mReceiver;

    /**
     * The name argument is ignored and the worker thread is named from TAG.
     */
    public FetchAddressIntentService(String name) {
        super(TAG);
    }

    /**
     * The no-argument constructor is the one the system uses to create the service from an Intent.
     */
    public FetchAddressIntentService() {
        super("FetchAddressIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // This stays empty unless an error is caught, so the no-address branch can tell whether a
        // more specific message was already set.
        String errorMessage = "";

        // Gets data from the incoming Intent
        mReceiver = intent.getParcelableExtra(Constants.RECEIVER);

        // Check if receiver was properly registered.
        if (mReceiver == null) {
            Log.wtf(TAG, "No receiver received. There is nowhere to send the results.");
            return;
        }

        Location mLocation = intent.getParcelableExtra(Constants.LOCATION_DATA_EXTRA);

        // Check if location was successfully retrieved
        if(mLocation == null) {
            errorMessage = getString(R.string.no_location_data_provided);
            Log.wtf(TAG, errorMessage);
            // On failure the bundle carries the message string rather than an Address.
            deliverResultToReceiver(Constants.FAILURE_RESULT, errorMessage, null);
            return;
        }

        List<Address> addresses = null;

        try {
            // On Android N and later, the first locale from getLocales is used; older versions
            // read the single locale field.
            Locale app_locale = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? this.getResources().getConfiguration().getLocales().get(0) : this.getResources().getConfiguration().locale;
            addresses = HttpRequests.getGeocodedAddress(mLocation.getLatitude(), mLocation.getLongitude(), app_locale);
            Log.i(TAG, "================================================");
            Log.i(TAG, "Lat: " + mLocation.getLatitude() + ", Lon: " + mLocation.getLongitude());
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException leaves addresses null, so the empty-result branch below
            // sends this message.
            errorMessage = getString(R.string.invalid_lat_long_used);
            Log.e(TAG, errorMessage + ". " +
                    "Latitude = " + mLocation.getLatitude() +
                    ", Longitude = " + mLocation.getLongitude(), e);
        }

        // Handle case where no address was found.
        if (addresses == null || addresses.size() == 0) {
            // The invalid-coordinates message is kept if it was set; otherwise the generic
            // no-address message is used.
            if (errorMessage.isEmpty()) {
                errorMessage = getString(R.string.no_address_found);
                Log.e(TAG, errorMessage);
            }
            deliverResultToReceiver(Constants.FAILURE_RESULT, errorMessage, null);
        } else {
            // Only the first match is used, and any other addresses are dropped.
            Address address = addresses.get(0);
            ArrayList<String> addressFragments = new ArrayList<String>();

            for(int i = 0; i < address.getMaxAddressLineIndex(); i++) {
                addressFragments.add(address.getAddressLine(i));
            }

            Log.i(TAG, getString(R.string.address_found));
            // Success sends the whole Address; the fragments list built above is not sent.
            deliverResultToReceiver(Constants.SUCCESS_RESULT, errorMessage, address);
        }
    }


    /**
     * Sends a resultCode back to the receiver, with either the address or the error message.
     */
    private void deliverResultToReceiver(int resultCode, String message, Address address) {
        Bundle bundle = new Bundle();
        // A null address means failure, and the same key then holds a String, so the receiver must
        // check resultCode before reading the value.
        if(address == null) {
            bundle.putString(Constants.RESULT_DATA_KEY, message);
        } else {
            bundle.putParcelable(Constants.RESULT_DATA_KEY, address);
        }
        mReceiver.send(resultCode, bundle);
    }
}
