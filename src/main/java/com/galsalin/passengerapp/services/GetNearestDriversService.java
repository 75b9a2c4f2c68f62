/*
 * Asks the backend for the drivers nearest a passenger location and returns the raw reply,
 * together with the queried coordinates, to a ResultReceiver. Unlike the services that take the
 * receiver from the intent, this one reads the static
 * MainActivity.getNearestDriversResultReceiver, so that field must be set before the intent is
 * started. The payload carries the location as text and a client id that falls back to "blank"
 * when none is known.
 */
package com.galsalin.passengerapp.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.galsalin.passengerapp.activities.MainActivity;
import com.galsalin.passengerapp.utils.Constants;
import com.galsalin.passengerapp.utils.HttpRequests;
import com.galsalin.passengerapp.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class GetNearestDriversService extends IntentService {
    private static final String TAG = "GetNearestDriversService";
    protected ResultReceiver mReceiver;

    public GetNearestDriversService(String name) {
        super(name);
    }

    public GetNearestDriversService(){
        super("");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        mReceiver = MainActivity.getNearestDriversResultReceiver;
        if (mReceiver == null) {
            Log.wtf(TAG, "No receiver received. There is nowhere to send the results.");
            return;
        }
        // Missing extras default to 0, so a request without coordinates asks about point 0, 0
        // rather than failing.
        double lat = intent.getDoubleExtra("latitude", 0);
        double lng = intent.getDoubleExtra("longitude", 0);

        JSONObject nearestDriverPayload = new JSONObject();
        try {
            nearestDriverPayload.put("OperatorUserId", "Abel");
            // Uses Java's default double text with a comma and space between the values. For
            // example, 51.5 and -0.12 give "51.5, -0.12".
            String location = lat + ", " + lng;
            nearestDriverPayload.put("PassengerLocation", location);
            // The fallback keeps ClientId present, because put with a null value would remove the
            // key instead.
            if (Utils.getClientId() != null) {
                nearestDriverPayload.put("ClientId", Utils.getClientId());
            }else {
                nearestDriverPayload.put("ClientId", "blank");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject nearestDriver = new JSONObject();
        try {
            nearestDriver.put("Initiator", "Passenger");
            if (Utils.getClientId() != null) {
                nearestDriver.put("SenderId", Utils.getClientId());
            }else{
                nearestDriver.put("SenderId", "blank");
            }
            nearestDriver.put("PayloadType", "NearestDriver" );
            nearestDriver.put("Payload", nearestDriverPayload);
            nearestDriver.put("Message", Constants.AppNameAndVersion);
            nearestDriver.put("Version", Constants.AppNameAndVersion);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        String res = HttpRequests.HttpPostRequests("/driver/nearest", nearestDriver);
        // The coordinates are returned alongside the reply under the same keys the intent used.
        deliverResultToReceiver(res, lat, lng);
    }

    private void deliverResultToReceiver(String result, double lat, double lng) {
        Bundle bundle = new Bundle();
        bundle.putString("result", result);
        bundle.putDouble("latitude", lat);
        bundle.putDouble("longitude", lng);
        mReceiver.send(0, bundle);
    }
}
