package com.galsalin.passengerapp.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.galsalin.passengerapp.utils.Constants;
import com.galsalin.passengerapp.utils.HttpRequests;
import com.galsalin.passengerapp.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class creates an instance of a Service that will call an API and handles the response.
 *
 */
public class CheckOrderAvailabilityService extends IntentService {

    private static final String TAG = "CheckDriverAvailabilityIS";

    protected ResultReceiver mReceiver;

    /**
     * Calls the super IntentService(String) constructor
     * with a name for the worker thread.
     */
    public CheckOrderAvailabilityService(String name) {
        super(TAG);
    }

    /**
     * Creates a CheckOrderAvailabilityService. Used by the system to start the service.
     */
    public CheckOrderAvailabilityService() {
        super("CheckOrderAvailabilityService");
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     *
     * Retrieves the passed values from the following extras:
     * carType, fromLocation, fromLocationPostcode, fromLocationLatLong, toLocation,
     * toLocationPostcode, toLocationLatLong, pickupTime, paymentModel, discountCode, orderId,
     * timelyMinutesBooked
     *
     * @param intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // Gets data from the incoming Intent
        mReceiver = intent.getParcelableExtra(Constants.RECEIVER);
        // Read before the receiver check and echoed back unchanged, so the caller can decide what
        // to show when the result arrives.
        boolean showPreviousFragment = intent.getBooleanExtra("showPreviousFragment", false);

        // Check if receiver was properly registered.
        if (mReceiver == null) {
            Log.wtf(TAG, "No receiver received. There is nowhere to send the results.");
            return;
        }

        String carType = intent.getStringExtra("carType");
        String fromLocationName = intent.getStringExtra("fromLocation");
        String fromLocationPostcode = intent.getStringExtra("fromLocationPostcode");
        String fromLocationLatLong = intent.getStringExtra("fromLocationLatLong");
        String toLocationName = intent.getStringExtra("toLocation");
        String toLocationPostcode = intent.getStringExtra("toLocationPostcode");
        String toLocationLatLong = intent.getStringExtra("toLocationLatLong");
        String pickupTime = intent.getStringExtra("pickupTime");
        String paymentModel = intent.getStringExtra("paymentModel");
        String discountCode = intent.getStringExtra("discountCode");
        String orderId = intent.getStringExtra("orderId");
        int timelyMinutesBooked = intent.getIntExtra("timelyMinutesBooked", 0);


        // Stays null when no car type is given; putting null later leaves "SpecialRequests" out of
        // the payload.
        JSONArray specialRequests = null;

        if(carType != null) {
            specialRequests = new JSONArray();
            // The single car type is wrapped in a one-element array, e.g. "Estate" becomes
            // ["Estate"].
            specialRequests.put(carType);
        }

        JSONObject payload = new JSONObject();
        try {
            payload.put("FromLocation", fromLocationName);
            payload.put("FromLocationPostcode", fromLocationPostcode);
            payload.put("FromLocationLatLong", fromLocationLatLong);

            payload.put("ToLocation", toLocationName);
            payload.put("ToLocationPostcode", toLocationPostcode);
            payload.put("ToLocationLatLong", toLocationLatLong);

            payload.put("SpecialRequests", specialRequests);

            payload.put("OperatorUserId", "Tomas");

            payload.put("PickupTime", pickupTime);

            // Payment type is always "Cash" here, whatever the paymentModel extra says.
            payload.put("PaymentType", Constants.Cash);
            payload.put("PaymentModel", paymentModel);
            payload.put("PromotionalCode", discountCode);

            // Luggage and passenger counts are fixed at 0 and 1 for every availability check.
            payload.put("LuggageCount", 0);
            payload.put("PassengerCount", 1);

            // getClientId is called twice; the fallback applies only when it returns null.
            if(Utils.getClientId() != null) {
                payload.put("ClientId", Utils.getClientId());
            } else {
                // Fallback client id when none is stored
                payload.put("ClientId", Constants.DummyClientId);
            }

            payload.put("BookingType", "Passenger");
            payload.put("TimelyMinutesBooked", timelyMinutesBooked);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject msg = new JSONObject();

        try {
            msg.put("ConnectionId", "Not Needed");

            if(orderId == null) {
                // A missing order id is sent as the text "null", not a JSON null, so the key is
                // still present.
                orderId = "null";
            }

            msg.put("OrderId", orderId);

            if(Utils.getClientId() != null) {
                msg.put("SenderId", Utils.getClientId());
            } else {
                // Fallback sender id when none is stored
                msg.put("SenderId", Constants.DummyClientId);
            }

            msg.put("PayloadType", "DriverAvailability");
            msg.put("Initiator", "Passenger");
            msg.put("Message", Constants.AppNameAndVersion);
            msg.put("Version", Constants.AppNameAndVersion);
            msg.put("Payload", payload);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The same fallback id, Constants.DummyClientId, is used for both ClientId and SenderId
        // when none is stored.
        String getAvailabilityTokenResults = HttpRequests.HttpPostRequests("/order/availability", msg);

        deliverResultToReceiver(getAvailabilityTokenResults, showPreviousFragment);
    }

    /**
     * Sends the result back to the receiver.
     */
    private void deliverResultToReceiver(String result, boolean showPreviousFragment) {
        Bundle bundle = new Bundle();
        bundle.putString("result", result);
        // The flag goes back alongside the result so the receiver can act on it without keeping
        // its own state.
        bundle.putBoolean("showPreviousFragment", showPreviousFragment);
        mReceiver.send(0, bundle);
    }
}
