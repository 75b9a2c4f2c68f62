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
public class AddBraintreePaymentMethodService extends IntentService {

    private static final String TAG = "AddBraintreePaymentMethodIS";

    protected ResultReceiver mReceiver;

    /**
     * Calls the super IntentService(String) constructor
     * with a name for the worker thread.
     */
    public AddBraintreePaymentMethodService(String name) {
        // The name argument is ignored; the worker thread is always named after TAG.
        super(TAG);
    }

    /**
     * Creates an AddBraintreePaymentMethodService. Used by the system to start the service.
     */
    public AddBraintreePaymentMethodService() {
        super("AddBraintreePaymentMethodService");
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     *
     * Retrieves the passed value from the "nonce" extra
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
            // Returning here sends nothing, so a caller that omits the receiver extra gets no
            // callback at all.
            return;
        }

        Bundle extras = intent.getExtras();
        // Throws if the intent carries no extras at all; a missing "nonce" key alone yields null,
        // which is then sent as the nonce.
        String nonce = extras.getString("nonce");

        JSONObject payload = new JSONObject();

        try {
            payload.put("OperatorUserId", "Tomas");
            payload.put("ClientId", Utils.getClientId());
            payload.put("PaymentMethodNonce", nonce);

        } catch (JSONException e) {
            // A failed put is only printed, so the request still goes out with whatever fields
            // were set before the failure.
            e.printStackTrace();
        }

        JSONObject msg = new JSONObject();

        try {
            msg.put("Initiator", "Passenger");
            msg.put("SenderId", Utils.getClientId());
            msg.put("PayloadType", "AddBraintreePaymentMethod");
            msg.put("Message", Constants.AppNameAndVersion);
            msg.put("Version", Constants.AppNameAndVersion);
            msg.put("Payload", payload);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The returned string is passed on unchecked, so the receiver must handle whatever
        // HttpPostRequests returns on failure.
        String addCardTokenResults = HttpRequests.HttpPostRequests("/payment/addBraintreePaymentMethod", msg);

        deliverResultToReceiver(addCardTokenResults);
    }

    /**
     * Sends the result back to the receiver.
     */
    private void deliverResultToReceiver(String addCardTokenResults) {
        Bundle bundle = new Bundle();
        bundle.putString("result", addCardTokenResults);
        // Result code is always 0, even for a failed request; callers must inspect the "result"
        // string to tell outcomes apart.
        mReceiver.send(0, bundle);
    }
}
