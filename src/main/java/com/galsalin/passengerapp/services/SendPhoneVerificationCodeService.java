/*
 * Asks the backend to send a phone verification code for the client id given in the intent, then
 * returns the reply along with that id. The flow matches the other passenger services: check for a
 * ResultReceiver, build a payload, wrap it in the request envelope, post it and send the bundle
 * back.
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
public class SendPhoneVerificationCodeService extends IntentService {
    private static final String TAG = "SendPhoneVerificationCodeIS";

    protected ResultReceiver mReceiver;

    public SendPhoneVerificationCodeService(String name) {
        super(name);
    }

    public SendPhoneVerificationCodeService() {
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
        //Body
        JSONObject data = new JSONObject();
        try {
            data.put("OperatorUserId", "Karina");
            // The client id comes from the intent rather than from Utils.getClientId(), while the
            // envelope's sender id stays the literal text null. A missing extra leaves ClientId
            // out.
            data.put("ClientId", clientId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject json = new JSONObject();
        try {
            json.put("Initiator", "Passenger");
            json.put("SenderId", "null");
            json.put("PayloadType", "SendPhoneVerificationCode");
            json.put("Message", Constants.AppNameAndVersion);
            json.put("Version", Constants.AppNameAndVersion);
            json.put("Payload", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Posted synchronously on the worker thread; the reply string is passed on unchanged.
        String result = HttpRequests.HttpPostRequests("/passenger/toSendPhoneNumberVerificationCodeUseThisApi", json);

        // The same client id goes back with the result, so the receiver can tie the reply to its
        // request.
        deliverResultToReceiver(result, clientId);
    }

    private void deliverResultToReceiver(String result, String clientId) {
        Bundle bundle = new Bundle();
        bundle.putString("result", result);
        bundle.putString("clientId", clientId);
        // The result code is always 0; the caller decides success from the result string.
        mReceiver.send(0, bundle);
    }
}
