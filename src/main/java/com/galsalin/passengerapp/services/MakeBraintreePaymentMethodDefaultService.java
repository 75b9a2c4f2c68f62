/*
 * Asks the backend to make a stored payment method the passenger's default and hands the server's
 * reply back to the caller. Each intent must carry a ResultReceiver and a payment-method token.
 * onHandleIntent wraps the token in a payload, nests that payload inside the common request
 * envelope, posts it, then calls deliverResultToReceiver, which uses the receiver stored by the
 * same call.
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

public class MakeBraintreePaymentMethodDefaultService extends IntentService {

    private static final String TAG = "MakeBraintreePaymentMethodDefaultIS";

    /**
     * Reassigned at the start of every onHandleIntent. IntentService handles intents one at a time
     * on its worker thread, so each send goes to the receiver of the current intent.
     */
    protected ResultReceiver mReceiver;

    public MakeBraintreePaymentMethodDefaultService(String name) {
        super(TAG);
    }

    public MakeBraintreePaymentMethodDefaultService() {
        super("MakeBraintreePaymentMethodDefaultService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        mReceiver = intent.getParcelableExtra(Constants.RECEIVER);
        if (mReceiver == null) {
            Log.wtf(TAG, "No receiver received. There is nowhere to send the results.");
            return;
        }
        // getExtras() is non-null here because the receiver extra was just found in it. A missing
        // token gives null, and put with null leaves PaymentMethodToken out of the payload.
        String token = intent.getExtras().getString("token");

        JSONObject data = new JSONObject();
        try {
            data.put("OperatorUserId", "Karina");
            data.put("ClientId", Utils.getClientId());
            data.put("PaymentMethodToken", token);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject json = new JSONObject();
        try {
            json.put("Initiator", "Passenger");
            json.put("SenderId", Utils.getClientId());
            json.put("PayloadType", "MakeBraintreePaymentMethodDefault");
            json.put("Message", Constants.AppNameAndVersion);
            json.put("Version", Constants.AppNameAndVersion);
            json.put("Payload", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String makeBraintreePaymentDefaultResult = HttpRequests.HttpPostRequests("/payment/makeBraintreePaymentMethodDefault", json);
        deliverResultToReceiver(makeBraintreePaymentDefaultResult);
    }

    private void deliverResultToReceiver(String result) {
        Bundle bundle = new Bundle();
        bundle.putString("result", result);
        // The result code is always 0, so the caller must judge success from the result string
        // alone.
        mReceiver.send(0, bundle);
    }
}
