/*
 * Fetches timely-booking settings from the /operator/getTimelyBookingSettings endpoint and returns
 * the raw reply through the caller's ResultReceiver. The request identifies no passenger: the
 * payload holds only an operator field, and the envelope's OrderId and SenderId are fixed text.
 * onHandleIntent builds, posts and delivers in one pass per intent.
 */
package com.galsalin.passengerapp.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.galsalin.passengerapp.utils.Constants;
import com.galsalin.passengerapp.utils.HttpRequests;

import org.json.JSONException;
import org.json.JSONObject;

public class GetTimelyBookingSettingsService extends IntentService {
    private static final String TAG = "GetTimelyBookingSettingsIS";
    protected ResultReceiver mReceiver;


    public GetTimelyBookingSettingsService(String name) {
        super(TAG);
    }

    public GetTimelyBookingSettingsService(){
        super(GetTimelyBookingSettingsService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        mReceiver = intent.getParcelableExtra(Constants.RECEIVER);

        if (mReceiver == null) {
            Log.wtf(TAG, "No receiver received. There is nowhere to send the results.");
            return;
        }

        JSONObject getTimelyBookingSettingsPayload = new JSONObject();
        try {
            getTimelyBookingSettingsPayload.put("OperatorUserId", "Abel");

        } catch (JSONException e) {
            // Failures are only logged, and the request is still sent.
            e.printStackTrace();
        }
        JSONObject getTimelyBookingSettings = new JSONObject();
        try {
            // These are the four-letter string "null", not JSON null. put with a Java null would
            // have removed the keys instead.
            getTimelyBookingSettings.put("OrderId", "null");
            getTimelyBookingSettings.put("SenderId", "null");
            getTimelyBookingSettings.put("PayloadType", "GetTimelyBookingSettings");
            getTimelyBookingSettings.put("Initiator", "Passenger");
            getTimelyBookingSettings.put("Message", Constants.AppNameAndVersion);
            getTimelyBookingSettings.put("Version", Constants.AppNameAndVersion);
            getTimelyBookingSettings.put("Payload", getTimelyBookingSettingsPayload);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The response text is forwarded unparsed, and the receiver gets it under the "result" key
        // with code 0.
        String res = HttpRequests.HttpPostRequests("/operator/getTimelyBookingSettings", getTimelyBookingSettings);
        deliverResultToReceiver(res);
    }


    private void deliverResultToReceiver(String result) {
        Bundle bundle = new Bundle();
        bundle.putString("result", result);
        mReceiver.send(0, bundle);
    }
}
