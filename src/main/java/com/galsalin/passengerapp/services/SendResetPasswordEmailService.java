/*
 * Asks the backend to email a password-reset message to the address in the intent, then returns
 * the reply with that address. It follows the shared pattern: check for a ResultReceiver, build
 * the payload, nest it in the request envelope, post it and send the reply back.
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
public class SendResetPasswordEmailService extends IntentService {
    private static final String TAG = "SendResetPasswordEmailIS";

    protected ResultReceiver mReceiver;

    public SendResetPasswordEmailService(String name) {
        super(name);
    }

    public SendResetPasswordEmailService() {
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
        String email = intent.getStringExtra("email");
        //Body
        JSONObject data = new JSONObject();
        try {
            data.put("OperatorUserId", "Karina");
            // If the email extra is absent, this put receives null and omits Email, but the
            // request is still posted.
            data.put("Email", email);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject json = new JSONObject();
        try {
            json.put("Initiator", "Passenger");
            // The sender id is the literal text null rather than a client id or a JSON null.
            json.put("SenderId", "null");
            json.put("PayloadType", "SendResetPasswordEmail");
            json.put("Message", Constants.AppNameAndVersion);
            json.put("Version", Constants.AppNameAndVersion);
            json.put("Payload", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String result = HttpRequests.HttpPostRequests("/passenger/sendResetPasswordEmail", json);

        // The email is returned beside the reply, so the receiver knows which address the result
        // refers to.
        deliverResultToReceiver(result, email);
    }

    private void deliverResultToReceiver(String result, String email) {
        Bundle bundle = new Bundle();
        bundle.putString("result", result);
        bundle.putString("email", email);
        // The result code is always 0, so the result string is the only signal of success.
        mReceiver.send(0, bundle);
    }
}
