/*
 * Registers this device's push-notification handle with the backend under a username and returns
 * the reply to the caller's ResultReceiver. Unlike the other passenger services, it posts the
 * payload object directly, with no Initiator and Payload envelope. The registration id goes in the
 * query string instead of the body.
 */
package com.galsalin.passengerapp.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.annotation.Nullable;
import android.util.Log;

import com.galsalin.passengerapp.utils.Constants;
import com.galsalin.passengerapp.utils.HttpRequests;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Required to run on background thread. Done automatically if using intent service.
public class RegisterPushNotificationClient extends IntentService {
    private static final String TAG = "RegisterPushNotificationClientIS";

    protected ResultReceiver mReceiver;

    public RegisterPushNotificationClient() {
        super(TAG);
    }

    public RegisterPushNotificationClient(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        mReceiver = intent.getParcelableExtra(Constants.RECEIVER);
        if (mReceiver == null) {
            Log.wtf(TAG, "No receiver received. There is nowhere to send the results.");
            return;
        }
        //Intent arguments
        String token = intent.getStringExtra("token");
        String registrationId = intent.getStringExtra("registrationId");
        String username = intent.getStringExtra("username");
        //Body
        HashSet<String> tags = new HashSet<>();
        JSONObject data = new JSONObject();
        try {
            data.put("Operator", "Karina");
            data.put("Platform", "gcm");
            data.put("Handle", token);
            data.put("Username", username);
            data.put("Tags", new JSONArray(tags));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The id is concatenated as is; a missing registrationId extra becomes the text null in
        // the query.
        String result = HttpRequests.HttpPostRequests("/registerController/register?id="+registrationId, data);
        deliverResultToReceiver(result);
    }

    private void deliverResultToReceiver(String result) {
        Bundle bundle = new Bundle();
        bundle.putString("result", result);
        // The result code is always 0; the caller reads the outcome from the result string.
        mReceiver.send(0, bundle);
    }
}
