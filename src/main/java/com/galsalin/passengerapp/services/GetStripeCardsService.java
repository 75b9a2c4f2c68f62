/*
 * Requests the passenger's card list from the /stripe/listCards endpoint and returns the raw reply
 * through the caller's ResultReceiver. onHandleIntent puts the client id into an inner payload,
 * nests that under Payload in the passenger envelope and posts it. deliverResultToReceiver then
 * sends the text with result code 0. Each intent overwrites the receiver field before it is used.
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

public class GetStripeCardsService extends IntentService {
    private static final String TAG = "GetStripeCardsService";
    protected ResultReceiver mReceiver;


    public GetStripeCardsService(String name) {
        super(TAG);
    }

    public GetStripeCardsService(){
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        mReceiver = intent.getParcelableExtra(Constants.RECEIVER);

        if (mReceiver == null) {
            Log.wtf(TAG, "No receiver received. There is nowhere to send the results.");
            return;
        }

        JSONObject listStripeCardsPayload = new JSONObject();
        try {
            listStripeCardsPayload.put("OperatorUserId", "Abel");
            listStripeCardsPayload.put("Message", "Get a list of cards");
            // A null client id removes this key and SenderId below, while the request is still
            // posted.
            listStripeCardsPayload.put("ClientId", Utils.getClientId());

        } catch (JSONException e) {
            // A JSONException is only logged, and the envelope is still built around the partial
            // payload.
            e.printStackTrace();
        }
        JSONObject listStripeCards = new JSONObject();
        try {
            listStripeCards.put("Initiator", "Passenger");
            listStripeCards.put("SenderId", Utils.getClientId());
            listStripeCards.put("PayloadType", "ListStripeCardsPayload");
            listStripeCards.put("Message", Constants.AppNameAndVersion);
            listStripeCards.put("Version", Constants.AppNameAndVersion);
            listStripeCards.put("Payload", listStripeCardsPayload);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        String res = HttpRequests.HttpPostRequests("/stripe/listCards", listStripeCards);
        deliverResultToReceiver(res);
    }


    private void deliverResultToReceiver(String result) {
        Bundle bundle = new Bundle();
        bundle.putString("result", result);
        // Result code 0 is sent whether or not the post succeeded, so callers judge the outcome
        // from the "result" text.
        mReceiver.send(0, bundle);
    }
}
