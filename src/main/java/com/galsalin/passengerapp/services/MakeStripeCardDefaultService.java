/*
 * Asks the backend to make a saved card token the passenger's default card and returns the
 * server's reply through the ResultReceiver passed in the intent. onHandleIntent builds a payload,
 * nests it under Payload in the shared request envelope, posts it and forwards the reply. When the
 * intent lacks a receiver it stops early and sends nothing.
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

// Required to run on background thread. Done automatically if using intent service.
public class MakeStripeCardDefaultService extends IntentService {
    private static final String TAG = "MakeStripeCardDefaultService";

    protected ResultReceiver mReceiver;

    /**
     * Whatever name is passed, the worker thread is named with TAG, just as in the no-argument
     * constructor.
     */
    public MakeStripeCardDefaultService(String name) {
        super(TAG);
    }

    public MakeStripeCardDefaultService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        mReceiver = intent.getParcelableExtra(Constants.RECEIVER);
        if (mReceiver == null) {
            Log.wtf(TAG, "No receiver received. There is nowhere to send the results.");
            return;
        }
        // getStringExtra returns null when the extra is absent, and putting null into the payload
        // drops CardToken rather than storing a JSON null.
        String tokenId = intent.getStringExtra("token");

        JSONObject data = new JSONObject();
        try {
            data.put("OperatorUserId", "Karina");
            data.put("Message", "Add a card");
            data.put("ClientId", Utils.getClientId());
            data.put("CardToken", tokenId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject json = new JSONObject();
        try {
            json.put("Initiator", "Passenger");
            json.put("SenderId", Utils.getClientId());
            json.put("PayloadType", "MakeStripeCardDefaultPayload");
            json.put("Message", Constants.AppNameAndVersion);
            json.put("Version", Constants.AppNameAndVersion);
            json.put("Payload", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs synchronously on the IntentService worker thread, so blocking here does not stall
        // the UI; the string reply is forwarded unchanged.
        String makeCardDefaultResult = HttpRequests.HttpPostRequests("/stripe/makeCardDefault", json);
        deliverResultToReceiver(makeCardDefaultResult);
    }

    private void deliverResultToReceiver(String result) {
        Bundle bundle = new Bundle();
        bundle.putString("result", result);
        // The result code is always 0; only the result string tells the caller how the request
        // went.
        mReceiver.send(0, bundle);
    }

}
