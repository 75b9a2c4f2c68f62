/*
 * Creates a new passenger account from the name, email, password and mobile number in the intent,
 * then reports the server's reply to the caller. onHandleIntent reads the five extras and wraps
 * them in a payload. It nests that payload in the common request envelope, posts it to the
 * add-passenger endpoint and sends the reply through the ResultReceiver from the same intent.
 * Nothing is posted if the intent has no receiver.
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

// Required to run on background thread. Done automatically if using intent service.
public class RegisterService extends IntentService {
    private static final String TAG = "PassengerRegisterIS";

    /**
     * Set from each intent before any work is done. deliverResultToReceiver depends on it being
     * non-null, which the early return in onHandleIntent guarantees.
     */
    protected ResultReceiver mReceiver;

    public RegisterService(String name) {
        super(name);
    }

    public RegisterService() {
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
        String firstName = intent.getStringExtra("firstName");
        String lastName = intent.getStringExtra("lastName");
        String email = intent.getStringExtra("email");
        String password = intent.getStringExtra("password");
        String mobile = intent.getStringExtra("mobile");
        //Body
        JSONObject data = new JSONObject();
        try {
            data.put("OperatorUserId", "Karina");
            data.put("FirstName", firstName);
            data.put("LastName", lastName);
            data.put("Email", email);
            data.put("Password", password);
            data.put("Mobile", mobile);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject json = new JSONObject();
        try {
            json.put("Initiator", "Passenger");
            // The sender id is the literal text null, not a JSON null, unlike the services that
            // send Utils.getClientId().
            json.put("SenderId", "null");
            json.put("PayloadType", "Register");
            json.put("Message", Constants.AppNameAndVersion);
            json.put("Version", Constants.AppNameAndVersion);
            json.put("Payload", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String result = HttpRequests.HttpPostRequests("/passenger/addPassenger", json);

        deliverResultToReceiver(result);
    }

    private void deliverResultToReceiver(String result) {
        Bundle bundle = new Bundle();
        bundle.putString("result", result);
        // Only the reply is returned; unlike the password services, no input value is echoed back.
        mReceiver.send(0, bundle);
    }
}
