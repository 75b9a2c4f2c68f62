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
public class DeleteStripeCardService extends IntentService {

    private static final String TAG = "DeleteStripeCardService";

    protected ResultReceiver mReceiver;

    /**
     * Calls the super IntentService(String) constructor
     * with a name for the worker thread.
     */
    public DeleteStripeCardService(String name) {
        // The name argument is ignored; both constructors name the thread TAG.
        super(TAG);
    }

    /**
     * Creates a DeleteStripeCardService. Used by the system to start the service.
     */
    public DeleteStripeCardService() {
        super(TAG);
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     *
     * Retrieves the passed value from the "token" extra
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

        // A missing "token" extra gives null, which is still sent as the card token.
        String token = intent.getStringExtra("token");

        JSONObject payload = new JSONObject();

        try {
            payload.put("OperatorUserId", "Tomas");
            // The payload text and the PayloadType below are the same as in the add and
            // make-default calls; only the endpoint path selects the delete.
            payload.put("Message", "Add a card");
            payload.put("ClientId", Utils.getClientId());
            payload.put("CardToken", token);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject msg = new JSONObject();

        try {
            msg.put("Initiator", "Passenger");
            msg.put("SenderId", Utils.getClientId());
            msg.put("PayloadType", "MakeStripeCardDefaultPayload");
            msg.put("Message", Constants.AppNameAndVersion);
            msg.put("Version", Constants.AppNameAndVersion);
            msg.put("Payload", payload);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The action is chosen by this path, not by PayloadType.
        String deleteCardTokenResults = HttpRequests.HttpPostRequests("/stripe/deletecards", msg);

        deliverResultToReceiver(deleteCardTokenResults);
    }

    /**
     * Sends the result back to the receiver.
     */
    private void deliverResultToReceiver(String deleteCardTokenResults) {
        Bundle bundle = new Bundle();
        bundle.putString("result", deleteCardTokenResults);
        // Result code is always 0; the receiver reads the outcome from "result".
        mReceiver.send(0, bundle);
    }
}
