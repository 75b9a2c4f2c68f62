/*
 * Fetches the passenger's Braintree customer record from the backend on an IntentService worker
 * thread and hands the raw response text back to the caller. onHandleIntent reads the
 * ResultReceiver from the intent, builds a payload holding the client id, wraps it in a request
 * envelope, posts it to /payment/getBraintreeCustomer and passes the reply to
 * deliverResultToReceiver. mReceiver must be set before delivery runs, so the receiver check comes
 * first.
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

public class GetBraintreeCustomerService extends IntentService {
    private static final String TAG = "GetBraintreeTokenIS";
    /**
     * Replaced on every handled intent. IntentService handles intents one at a time, so each
     * delivery uses the receiver of the intent being processed.
     */
    protected ResultReceiver mReceiver;


    public GetBraintreeCustomerService(String name) {
        super(TAG);
    }

    public GetBraintreeCustomerService(){
        super(GetBraintreeCustomerService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        mReceiver = intent.getParcelableExtra(Constants.RECEIVER);

        if (mReceiver == null) {
            Log.wtf(TAG, "No receiver received. There is nowhere to send the results.");
            return;
        }

        JSONObject getBraintreeCustomerPayload = new JSONObject();
        try {
            getBraintreeCustomerPayload.put("OperatorUserId", "Abel");
            getBraintreeCustomerPayload.put("ClientId", Utils.getClientId());

        } catch (JSONException e) {
            // A failed put is only logged, so the request still goes out with whatever keys were
            // added before the failure.
            e.printStackTrace();
        }
        JSONObject getBraintreeCustomer = new JSONObject();
        try {
            getBraintreeCustomer.put("Initiator", "Passenger");
            getBraintreeCustomer.put("SenderId", Utils.getClientId());
            getBraintreeCustomer.put("PayloadType", "GetBraintreeCustomer");
            getBraintreeCustomer.put("Message", Constants.AppNameAndVersion);
            getBraintreeCustomer.put("Version", Constants.AppNameAndVersion);
            getBraintreeCustomer.put("Payload", getBraintreeCustomerPayload);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        String res = HttpRequests.HttpPostRequests("/payment/getBraintreeCustomer", getBraintreeCustomer);
        deliverResultToReceiver(res);
    }


    private void deliverResultToReceiver(String result) {
        Bundle bundle = new Bundle();
        bundle.putString("result", result);
        mReceiver.send(0, bundle);
    }
}
