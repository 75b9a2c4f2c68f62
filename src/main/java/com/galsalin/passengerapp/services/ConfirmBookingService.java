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
public class ConfirmBookingService extends IntentService {

    private static final String TAG = "ConfirmBookingIS";

    protected ResultReceiver mReceiver;

    /**
     * Calls the super IntentService(String) constructor
     * with a name for the worker thread.
     */
    public ConfirmBookingService(String name) {
        super(TAG);
    }

    /**
     * Creates a ConfirmBookingService. Used by the system to start the service.
     */
    public ConfirmBookingService() {
        super("ConfirmBookingService");
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     *
     * Retrieves the passed values from the following extras:
     * orderId, paymentMethod, paymentReference, paymentModel, noteToDriver, partnerId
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
        String paymentMethod = intent.getStringExtra("paymentMethod");
        String paymentReference = intent.getStringExtra("paymentReference");
        String paymentModel = intent.getStringExtra("paymentModel");
        String passengerNoteToDriver = intent.getStringExtra("noteToDriver");
        // -1 is the sentinel for "no partner id passed"; a real partner id of -1 cannot be told
        // apart.
        Integer partnerId = intent.getIntExtra("partnerId", -1);

        if(partnerId == -1){
            // Setting null means the "PartnerId" key is left out of the payload rather than sent
            // as -1.
            partnerId = null;
        }

        JSONObject payload = new JSONObject();

        try {
            payload.put("OperatorUserId", "Tomas");
            payload.put("ClientId", Utils.getClientId());
            payload.put("Message", "Confirm Booking");
            payload.put("PaymentModel", paymentModel);
            payload.put("PaymentMethod", paymentMethod);
            payload.put("PaymentReference", paymentReference);
            payload.put("PartnerId", partnerId);
            // A null note is dropped from the payload by org.json rather than sent as an empty
            // string.
            payload.put("Notes", passengerNoteToDriver);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject msg = new JSONObject();

        try {
            msg.put("Initiator", "Passenger");
            msg.put("OrderId", orderId);
            msg.put("SenderId", Utils.getClientId());
            msg.put("PayloadType", "ConfirmBooking");
            msg.put("Payload", payload);
            msg.put("Message", Constants.AppNameAndVersion);
            msg.put("Version", Constants.AppNameAndVersion);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String confirmBookingTokenResults = HttpRequests.HttpPostRequests("/order/clientbooking", msg);

        // The order id is echoed back so the receiver knows which booking the result belongs to.
        deliverResultToReceiver(confirmBookingTokenResults, orderId);
    }

    /**
     * Sends the result back to the receiver.
     */
    private void deliverResultToReceiver(String confirmBookingTokenResults, String orderId) {
        Bundle bundle = new Bundle();
        bundle.putString("result", confirmBookingTokenResults);
        bundle.putString("orderId", orderId);
        // Result code is always 0; success must be read from the "result" string.
        mReceiver.send(0, bundle);
    }
}
