/*
 * Asks the backend for the driver assigned to an order, optionally including the passenger's
 * pickup coordinates, and sends the reply and order id to a receiver. Unlike the sibling services,
 * the receiver is read from a static field on OrderActivity, not from the intent. That field must
 * therefore be set before the service is started.
 */
package com.galsalin.passengerapp.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.galsalin.passengerapp.activities.OrderActivity;
import com.galsalin.passengerapp.utils.Constants;
import com.galsalin.passengerapp.utils.HttpRequests;
import com.galsalin.passengerapp.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

// Required to run on background thread. Done automatically if using intent service.
public class TrackDriverToPickupService extends IntentService {
    private static final String TAG = "TrackDriverToPickupIS";

    /**
     * Holds the static receiver as it was when this intent began; a later change to the static
     * field does not affect the current send.
     */
    protected ResultReceiver mReceiver;

    public TrackDriverToPickupService(String name) {
        super(TAG);
    }

    public TrackDriverToPickupService() {
        super("TrackDriverToPickupService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // If OrderActivity has not set this field, or has cleared it, the intent is dropped after
        // a log entry and nothing is posted.
        mReceiver = OrderActivity.trackDriverToPickupResultReceiver;
        if (mReceiver == null) {
            Log.wtf(TAG, "No receiver received. There is nowhere to send the results.");
            return;
        }

        //gps location
        String pickupLocationLat = intent.getStringExtra("pickupLocationLat");
        String pickupLocationLon = intent.getStringExtra("pickupLocationLon");
        String orderId = intent.getStringExtra("orderId");

        JSONObject data = new JSONObject();
        try {
            data.put("OperatorUserId", "Karina");
            // The location is added only when both coordinates are present. For example, "51.5"
            // and "-0.12" give "51.5,-0.12"; with either one missing, the key is left out.
            if (pickupLocationLat != null && pickupLocationLon != null) {
                data.put("PassengerLocation", pickupLocationLat + "," + pickupLocationLon);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject json = new JSONObject();
        try {
            json.put("Initiator", "Passenger");
            // The order id is carried on the envelope, not inside Payload.
            json.put("OrderId", orderId);
            json.put("SenderId", Utils.getClientId());
            json.put("PayloadType", "NearestDriver");
            json.put("Message", Constants.AppNameAndVersion);
            json.put("Version", Constants.AppNameAndVersion);
            json.put("Payload", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String trackDriverToPickupResult = HttpRequests.HttpPostRequests("/driver/myDriver", json);

        // The order id is returned with the reply, so the receiver can match the result to the
        // order it asked about.
        deliverResultToReceiver(trackDriverToPickupResult, orderId);
    }

    private void deliverResultToReceiver(String result, String orderId) {
        Bundle bundle = new Bundle();
        bundle.putString("result", result);
        bundle.putString("orderId", orderId);
        // The result code is always 0; the caller reads the outcome from the result string.
        mReceiver.send(0, bundle);
    }

}
