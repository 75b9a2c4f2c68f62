/*
 * Posts a passenger's rating of the driver on an order to the backend without reporting back.
 * Unlike its sibling services, it takes no ResultReceiver and drops the server's reply.
 */
package com.galsalin.passengerapp.services;

import android.app.IntentService;
import android.content.Intent;

import com.galsalin.passengerapp.utils.Constants;
import com.galsalin.passengerapp.utils.HttpRequests;
import com.galsalin.passengerapp.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

// Required to run on background thread. Done automatically if using intent service.
public class RateDriverService extends IntentService {
    private static final String TAG = "RateDriverIS";

    public RateDriverService() {
        super("RateDriverService");
    }

    public RateDriverService(String name) {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String orderId = intent.getStringExtra("orderId");
        // Defaults to 3 when the intent has no rating extra.
        float rating = intent.getFloatExtra("rating", 3F);

        JSONObject data = new JSONObject();
        try {
            data.put("Message", "Android Passenger App Rating");
            data.put("OperatorUserId", "Karina");
            // The float is widened to double. A NaN or infinite rating makes put throw, and the
            // catch then leaves Rating out while the request is still sent.
            data.put("Rating", rating);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject json = new JSONObject();
        try {
            json.put("ConnectionId", "Not Needed");
            // The order id sits on the envelope, not inside Payload.
            json.put("OrderId", orderId);
            json.put("SenderId", Utils.getClientId());
            json.put("PayloadType", "DriverRating");
            json.put("Initiator", "Passenger");
            json.put("Message", Constants.AppNameAndVersion);
            json.put("Version", Constants.AppNameAndVersion);
            json.put("Payload", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The reply string is discarded, so the caller never learns whether the rating was
        // accepted.
        HttpRequests.HttpPostRequests("/passenger/rateDriver", json);
    }

}
