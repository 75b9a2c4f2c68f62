/*
 * Retrieves the passenger's order list from the backend and passes the raw response to the
 * caller's ResultReceiver. onHandleIntent builds a ListOrder payload with the client id and a size
 * limit, wraps it in the passenger envelope and posts it. deliverResultToReceiver then wraps the
 * reply in a Bundle. The receiver comes from the Constants.RECEIVER extra and is required.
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

public class GetRecentOrdersService extends IntentService {
    private static final String TAG = "GetRecentOrdersService";
    protected ResultReceiver mReceiver;

    public GetRecentOrdersService(String name) {
        super(name);
    }

    public GetRecentOrdersService(){
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        mReceiver = intent.getParcelableExtra(Constants.RECEIVER);

        if (mReceiver == null) {
            Log.wtf(TAG, "No receiver received. There is nowhere to send the results.");
            return;
        }

        JSONObject listOrderPayload = new JSONObject();
        try {
            listOrderPayload.put("OperatorUserId", "Abel");
            listOrderPayload.put("Message", "a message");
            listOrderPayload.put("ClientId", Utils.getClientId());
            // Sent as the JSON number 50. Callers cannot change this limit through the intent.
            listOrderPayload.put("Limit", 50);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject listOrder = new JSONObject();
        try {
            listOrder.put("Initiator", "Passenger");
            listOrder.put("SenderId", Utils.getClientId());
            listOrder.put("PayloadType", "ListOrder");
            listOrder.put("Message", Constants.AppNameAndVersion);
            listOrder.put("Version", Constants.AppNameAndVersion);
            listOrder.put("Payload", listOrderPayload);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // onHandleIntent waits for this call to return before delivering, and later intents to
        // this service queue behind it.
        String res = HttpRequests.HttpPostRequests("/order/listorder", listOrder);
        deliverResultToReceiver(res);
    }


    private void deliverResultToReceiver(String result) {
        Bundle bundle = new Bundle();
        bundle.putString("result", result);
        mReceiver.send(0, bundle);
    }
}
