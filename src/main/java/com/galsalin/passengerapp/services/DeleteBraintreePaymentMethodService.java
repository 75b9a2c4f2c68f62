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
public class DeleteBraintreePaymentMethodService extends IntentService {

    private static final String TAG = "DeleteBraintreePaymentMethodIS";

    protected ResultReceiver mReceiver;

    /**
     * Calls the super IntentService(String) constructor
     * with a name for the worker thread.
     */
    public DeleteBraintreePaymentMethodService(String name) {
        // The name argument is ignored; TAG names the worker thread.
        super(TAG);
    }

    /**
     * Creates a DeleteBraintreePaymentMethodService. Used by the system to start the service.
     */
    public DeleteBraintreePaymentMethodService() {
        super("DeleteBraintreePaymentMethodService");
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

        Bundle extras = intent.getExtras();
        // Throws if the intent has no extras; a missing "token" key alone gives null, which is
        // still sent.
        String token = extras.getString("token");

        JSONObject payload = new JSONObject();

        try {
            payload.put("OperatorUserId", "Tomas");
            payload.put("ClientId", Utils.getClientId());
            // The Braintree token is sent as "PaymentMethodToken", unlike the Stripe services,
            // which use "CardToken".
            payload.put("PaymentMethodToken", token);

        } catch (JSONException e) {
            // A failed put is only printed and the request is still sent.
            e.printStackTrace();
        }

        JSONObject msg = new JSONObject();

        try {
            msg.put("Initiator", "Passenger");
            msg.put("SenderId", Utils.getClientId());
            msg.put("PayloadType", "DeleteBraintreePaymentMethod");
            msg.put("Message", Constants.AppNameAndVersion);
            msg.put("Version", Constants.AppNameAndVersion);
            msg.put("Payload", payload);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The result is forwarded unchecked, including any failure value HttpPostRequests returns.
        String deleteBrainTreePayment = HttpRequests.HttpPostRequests("/payment/deleteBraintreePaymentMethod", msg);

        deliverResultToReceiver(deleteBrainTreePayment);
    }

    /**
     * Sends the result back to the receiver.
     */
    private void deliverResultToReceiver(String deleteCardTokenResults) {
        Bundle bundle = new Bundle();
        bundle.putString("result", deleteCardTokenResults);
        // Always sends result code 0, whether the delete succeeded or not.
        mReceiver.send(0, bundle);
    }
}
