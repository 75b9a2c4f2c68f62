/*
 * Signs a passenger in by posting the email and password from the intent to the /passenger/login
 * endpoint and returns the raw reply through the caller's ResultReceiver. The credentials go into
 * an inner payload wrapped by the passenger envelope. The reply is passed on unparsed, so the
 * receiver must read the outcome from the "result" text.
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

public class LoginService extends IntentService {
    private static final String TAG = "PassengerLoginIS";
    protected ResultReceiver mReceiver;


    public LoginService(String name) {
        super(name);
    }

    public LoginService(){
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        mReceiver = intent.getParcelableExtra(Constants.RECEIVER);

        if (mReceiver == null) {
            Log.wtf(TAG, "No receiver received. There is nowhere to send the results.");
            return;
        }
        String email = intent.getStringExtra("email");
        // Neither extra is checked. A missing one is null, and put then leaves that key out of the
        // payload entirely.
        String password = intent.getStringExtra("password");

        JSONObject getAccessTokenPayload = new JSONObject();
        try {
            getAccessTokenPayload.put("OperatorUserId", "Abel");
            getAccessTokenPayload.put("Email", email);
            getAccessTokenPayload.put("Password", password);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject getAccessToken = new JSONObject();
        try {
            getAccessToken.put("Initiator", "Passenger");
            // SenderId is the literal text "null" rather than a client id from Utils.
            getAccessToken.put("SenderId", "null");
            getAccessToken.put("PayloadType", "Login");
            getAccessToken.put("Message", Constants.AppNameAndVersion);
            getAccessToken.put("Version", Constants.AppNameAndVersion);
            getAccessToken.put("Payload", getAccessTokenPayload);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        String res = HttpRequests.HttpPostRequests("/passenger/login", getAccessToken);
        deliverResultToReceiver(res);

    }

    private void deliverResultToReceiver(String result) {
        Bundle bundle = new Bundle();
        bundle.putString("result", result);
        // Result code 0 covers both success and failure.
        mReceiver.send(0, bundle);
    }
}
