/*
 * Reads clientId and mobile from the intent on the IntentService worker thread and wraps them as
 * the Payload of a Passenger envelope tagged UpdateMobileNumber. It posts the envelope to
 * /passenger/updateMobileNumber and sends the reply string to the caller's ResultReceiver. The
 * envelope uses the client id as SenderId and Constants.AppNameAndVersion for both Message and
 * Version. If the intent carries no receiver, nothing is sent to the server.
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

/**
 * Changes the account's mobile number; the raw server reply goes back under "result".
 */
public class UpdateMobileNumberService extends IntentService {
    private static final String TAG = "UpdateMobileNumberIS";

    protected ResultReceiver mReceiver;

    /**
     * Lets a subclass choose the worker thread's name; the platform creates the service through
     * the no-argument constructor below.
     */
    public UpdateMobileNumberService(String name) {
        super(name);
    }

    public UpdateMobileNumberService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Stored in a field for deliverResultToReceiver; IntentService handles intents one at a
        // time, so each reply goes to the receiver of the intent being handled.
        mReceiver = intent.getParcelableExtra(Constants.RECEIVER);
        if (mReceiver == null) {
            Log.wtf(TAG, "No receiver received. There is nowhere to send the results.");
            return;
        }
        //Intent arguments
        String clientId = intent.getStringExtra("clientId");
        // A missing extra reads as null, and JSONObject.put with a null value leaves that key out
        // of Payload.
        String mobile = intent.getStringExtra("mobile");
        //Body
        JSONObject data = new JSONObject();
        try {
            // With non-null string keys and string or object values, put does not throw, so these
            // catch blocks are not expected to run.
            data.put("ClientId", clientId);
            data.put("Mobile", mobile);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject json = new JSONObject();
        try {
            json.put("Initiator", "Passenger");
            json.put("SenderId", clientId);
            json.put("PayloadType", "UpdateMobileNumber");
            json.put("Message", Constants.AppNameAndVersion);
            json.put("Version", Constants.AppNameAndVersion);
            json.put("Payload", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String result = HttpRequests.HttpPostRequests("/passenger/updateMobileNumber", json);

        deliverResultToReceiver(result);
    }

    private void deliverResultToReceiver(String result) {
        Bundle bundle = new Bundle();
        bundle.putString("result", result);
        // Code 0 is sent for every reply; callers tell success from the contents of "result".
        mReceiver.send(0, bundle);
    }
}
