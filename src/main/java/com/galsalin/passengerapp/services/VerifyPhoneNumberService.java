/*
 * Checks the verification code typed by the passenger. On the worker thread it reads clientId and
 * verificationCode from the intent and sends them as ClientId and Code in the Payload of a
 * Passenger envelope tagged VerifyMobileNumber to /passenger/verifyMobileNumber. The reply string
 * goes to the caller's ResultReceiver. The request is skipped when the intent carries no receiver.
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
 * Checks the SMS code the passenger typed for the account; the raw server reply goes back under "result".
 */
public class VerifyPhoneNumberService extends IntentService {
    private static final String TAG = "VerifyPhoneNumberIS";

    protected ResultReceiver mReceiver;

    public VerifyPhoneNumberService(String name) {
        super(name);
    }

    /**
     * The no-argument constructor the platform uses; TAG names the worker thread.
     */
    public VerifyPhoneNumberService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        mReceiver = intent.getParcelableExtra(Constants.RECEIVER);
        if (mReceiver == null) {
            Log.wtf(TAG, "No receiver received. There is nowhere to send the results.");
            return;
        }
        //Intent arguments
        String clientId = intent.getStringExtra("clientId");
        // Sent as given, with no trimming or length check; a missing extra leaves Code out of the
        // Payload.
        String verificationCode = intent.getStringExtra("verificationCode");
        //Body
        JSONObject data = new JSONObject();
        try {
            data.put("ClientId", clientId);
            data.put("Code", verificationCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject json = new JSONObject();
        try {
            json.put("Initiator", "Passenger");
            // The same client id identifies both the sender of the envelope and the account inside
            // the Payload.
            json.put("SenderId", clientId);
            json.put("PayloadType", "VerifyMobileNumber");
            json.put("Message", Constants.AppNameAndVersion);
            json.put("Version", Constants.AppNameAndVersion);
            json.put("Payload", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A blocking call, which is acceptable here because onHandleIntent runs off the UI thread.
        String result = HttpRequests.HttpPostRequests("/passenger/verifyMobileNumber", json);

        deliverResultToReceiver(result);
    }

    private void deliverResultToReceiver(String result) {
        Bundle bundle = new Bundle();
        bundle.putString("result", result);
        // The result code is always 0, so the outcome lies only in the "result" string.
        mReceiver.send(0, bundle);
    }
}
