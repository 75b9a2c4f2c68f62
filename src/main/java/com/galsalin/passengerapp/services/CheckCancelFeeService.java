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

/**
 * This class creates an instance of a Service that will call an API and handles the response.
 *
 */
public class CheckCancelFeeService extends IntentService {

    /**
     * Shares its tag with CancelOrderService, so log lines from the two services cannot be told
     * apart by tag.
     */
    private static final String TAG = "CancelOrderIS";

    protected ResultReceiver mReceiver;

    /**
     * Calls the super IntentService(String) constructor
     * with a name for the worker thread.
     */
    public CheckCancelFeeService(String name) {
        super(TAG);
    }

    /**
     * Creates a CheckCancelFeeService. Used by the system to start the service.
     */
    public CheckCancelFeeService() {
        // The worker thread gets the same name as CancelOrderService's thread.
        super("CancelOrderService");
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     *
     * @param intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // Gets data from the incoming Intent
        mReceiver = intent.getParcelableExtra(Constants.RECEIVER);

        // Check if receiver was properly registered.
        if (mReceiver == null) {
            Log.wtf(TAG, "No receiver received. There is nowhere to send the results.");
            return;
        }

        String orderId = intent.getStringExtra("orderId");

        JSONObject msg = new JSONObject();

        try {
            msg.put("OrderId", orderId);
            msg.put("SenderId", Utils.getClientId());
            msg.put("PayloadType", "CancelFee");
            msg.put("Initiator", "Passenger");
            msg.put("Message", Constants.AppNameAndVersion);
            msg.put("Version", Constants.AppNameAndVersion);
            // With org.json, putting null removes the key, so no "Payload" field is sent at all.
            msg.put("Payload", null);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Only the order id is needed to ask the server for the fee; no amount is sent.
        String cancelFeeResults = HttpRequests.HttpPostRequests("/order/checkCancelFee", msg);

        deliverResultToReceiver(cancelFeeResults);
    }

    /**
     * Sends the result back to the receiver.
     */
    private void deliverResultToReceiver(String result) {
        Bundle bundle = new Bundle();
        bundle.putString("result", result);
        // Result code is always 0; the caller parses "result" to learn the fee or an error.
        mReceiver.send(0, bundle);

    }
}
