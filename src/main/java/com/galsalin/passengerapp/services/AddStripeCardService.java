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
public class AddStripeCardService extends IntentService {

    private static final String TAG = "AddStripeCardService";

    protected ResultReceiver mReceiver;

    /**
     * Calls the super IntentService(String) constructor
     * with a name for the worker thread.
     */
    public AddStripeCardService(String name) {
        // The name argument is ignored; both constructors use TAG as the worker thread name.
        super(TAG);
    }

    /**
     * Creates an AddStripeCardService. Used by the system to start the service.
     */
    public AddStripeCardService() {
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

        // A missing "token" extra yields null, and the request is still sent with that value.
        String token = intent.getStringExtra("token");

        JSONObject payload = new JSONObject();

        try {
            payload.put("OperatorUserId", "Tomas");
            payload.put("Message", "Add a card");
            payload.put("ClientId", Utils.getClientId());
            payload.put("CardToken", token);

        } catch (JSONException e) {
            // JSONException is only printed; the request is sent with the fields that were added
            // before it.
            e.printStackTrace();
        }

        JSONObject msg = new JSONObject();

        try {
            msg.put("Initiator", "Passenger");
            msg.put("SenderId", Utils.getClientId());
            msg.put("PayloadType", "AddStripeCardPayload");
            msg.put("Message", Constants.AppNameAndVersion);
            msg.put("Version", Constants.AppNameAndVersion);
            msg.put("Payload", payload);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String addCardTokenResults = HttpRequests.HttpPostRequests("/stripe/addCard", msg);

        deliverResultToReceiver(addCardTokenResults);
    }

    /**
     * Sends the result back to the receiver.
     */
    private void deliverResultToReceiver(String addCardTokenResults) {
        Bundle bundle = new Bundle();
        bundle.putString("result", addCardTokenResults);
        // Always sends result code 0; success or failure has to be read from the "result" string.
        mReceiver.send(0, bundle);
    }
}
