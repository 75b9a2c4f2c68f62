/*
 * Completes a password reset by sending the email, the reset code and the new password to the
 * backend, then returns the reply together with the email. The ResultReceiver comes from the
 * intent. The request uses the same payload-inside-envelope shape as the other passenger services.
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
public class ResetPasswordService extends IntentService {
    private static final String TAG = "ResetPasswordIS";

    protected ResultReceiver mReceiver;

    public ResetPasswordService(String name) {
        super(name);
    }

    public ResetPasswordService() {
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
        String resetCode = intent.getStringExtra("resetCode");
        // These three extras go unchanged into the payload; any missing one is null, and its key
        // is then omitted.
        String newPassword = intent.getStringExtra("newPassword");
        //Body
        JSONObject data = new JSONObject();
        try {
            data.put("OperatorUserId", "Karina");
            data.put("Email", email);
            data.put("ResetCode", resetCode);
            data.put("NewPassword", newPassword);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject json = new JSONObject();
        try {
            json.put("Initiator", "Passenger");
            // The literal text null is sent as the sender id; no client id is attached to this
            // request.
            json.put("SenderId", "null");
            json.put("PayloadType", "ResetPassword");
            json.put("Message", Constants.AppNameAndVersion);
            json.put("Version", Constants.AppNameAndVersion);
            json.put("Payload", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String resetPasswordResult = HttpRequests.HttpPostRequests("/passenger/resetPassword", json);

        // Echoes the submitted email back beside the reply, so the receiver can match the result
        // to the address.
        deliverResultToReceiver(resetPasswordResult, email);
    }

    private void deliverResultToReceiver(String result, String email) {
        Bundle bundle = new Bundle();
        bundle.putString("result", result);
        bundle.putString("email", email);
        // The result code is always 0; success must be read from the result string.
        mReceiver.send(0, bundle);
    }
}
