/*
 * Requests a client token from the /payment/requestClientToken endpoint and returns the raw reply
 * through the caller's ResultReceiver. Unlike the enveloped requests built by the other services
 * here, the flat payload built in onHandleIntent is posted as the whole body, with Message and
 * Version placed beside ClientId. The receiver must arrive as the Constants.RECEIVER extra;
 * without it the intent is dropped after a log entry.
 */
package com.galsalin.passengerapp.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.galsalin.passengerapp.utils.Constants;
import com.galsalin.passengerapp.utils.HttpRequests;
import com.galsalin.passengerapp.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class GetBraintreeTokenService extends IntentService {
    private static final String TAG = "GetBraintreeTokenIS";
    protected ResultReceiver mReceiver;


    public GetBraintreeTokenService(String name) {
        super(TAG);
    }

    public GetBraintreeTokenService(){
        super(GetBraintreeTokenService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        mReceiver = intent.getParcelableExtra(Constants.RECEIVER);

        if (mReceiver == null) {
            Log.wtf(TAG, "No receiver received. There is nowhere to send the results.");
            return;
        }

        JSONObject requestClientTokenPayload = new JSONObject();
        try {
            requestClientTokenPayload.put("OperatorUserId", "Abel");
            requestClientTokenPayload.put("ClientId", Utils.getClientId());
            requestClientTokenPayload.put("Message", Constants.AppNameAndVersion);
            requestClientTokenPayload.put("Version", Constants.AppNameAndVersion);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The body has no Initiator, SenderId or PayloadType keys, and the reply is forwarded as
        // is.
        String res = HttpRequests.HttpPostRequests("/payment/requestClientToken", requestClientTokenPayload);
        deliverResultToReceiver(res);
    }


    private void deliverResultToReceiver(String result) {
        Bundle bundle = new Bundle();
        bundle.putString("result", result);
        // The result code is always 0, so the receiver must inspect the "result" string to tell
        // success from failure.
        mReceiver.send(0, bundle);
    }
}
