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
public class CancelOrderService extends IntentService {

    private static final String TAG = "CancelOrderIS";

    protected ResultReceiver mReceiver;

    /**
     * Calls the super IntentService(String) constructor
     * with a name for the worker thread.
     */
    public CancelOrderService(String name) {
        // The name argument is ignored in favour of TAG.
        super(TAG);
    }

    /**
     * Creates a CancelOrderService. Used by the system to start the service.
     */
    public CancelOrderService() {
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
        // Defaults to false when the extra is absent.
        boolean missedJob = intent.getBooleanExtra("missedJob", false);
        // Defaults to 0.0 when the caller passes no fee, so a free cancellation is sent in that
        // case.
        double cancellationFee = intent.getDoubleExtra("cancelFee", 0.0);

        JSONObject payload = new JSONObject();

        try {
            payload.put("OperatorUserId", "Tomas");
            payload.put("Message", "Sent from Android Passenger App");
            payload.put("CancelJob", true);
            // The fee is sent as whatever Utils.getFormattedValue returns for the double, not as
            // the raw number.
            payload.put("Price", Utils.getFormattedValue(cancellationFee));
            payload.put("MissedJob", missedJob);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject msg = new JSONObject();

        try {
            // OrderId sits on the outer message rather than in the payload; a null id is still
            // sent.
            msg.put("OrderId", orderId);
            msg.put("SenderId", Utils.getClientId());
            msg.put("PayloadType", "UpdateOrder");
            msg.put("Initiator", "Passenger");
            msg.put("Message", Constants.AppNameAndVersion);
            msg.put("Version", Constants.AppNameAndVersion);
            msg.put("Payload", payload);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Cancellation goes through the generic order update endpoint, marked by PayloadType
        // "UpdateOrder" and CancelJob true.
        String getCancelOrderResults = HttpRequests.HttpPostRequests("/order/update", msg);

        deliverResultToReceiver(getCancelOrderResults);
    }

    /**
     * Sends the result back to the receiver.
     */
    private void deliverResultToReceiver(String result) {
        Bundle bundle = new Bundle();
        bundle.putString("result", result);
        // Result code is always 0 regardless of the server response.
        mReceiver.send(0, bundle);

    }
}
