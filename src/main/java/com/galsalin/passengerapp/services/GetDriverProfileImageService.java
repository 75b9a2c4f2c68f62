/*
 * Fetches a driver's profile picture from the backend for the driver id given in the intent and
 * sends the raw reply to the caller's ResultReceiver. onHandleIntent builds an inner payload
 * naming the driver and image type, wraps it in the passenger request envelope and posts it.
 * deliverResultToReceiver then packs the reply under the "result" key. Each intent is handled
 * alone on the worker thread, and the receiver field is refreshed for each one.
 */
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

public class GetDriverProfileImageService extends IntentService {
    private static final String TAG = "GetDriverProfileImageIS";
    protected ResultReceiver mReceiver;


    public GetDriverProfileImageService() {
        super(GetDriverProfileImageService.class.getSimpleName());
    }

    public GetDriverProfileImageService(String name) {
        super(name);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        mReceiver = intent.getParcelableExtra(Constants.RECEIVER);

        if (mReceiver == null) {
            Log.wtf(TAG, "No receiver received. There is nowhere to send the results.");
            return;
        }

        // No default is applied. If the extra is missing, driverId is null and put removes the
        // DriverId key, so the request goes out with no driver named.
        String driverId = intent.getStringExtra("driverId");

        JSONObject imageRequestPayload = new JSONObject();
        try {
            imageRequestPayload.put("Message", "Android Passenger App Requesting Profile Image");
            imageRequestPayload.put("OperatorUserId", "Abel");
            imageRequestPayload.put("DriverId", driverId);
            imageRequestPayload.put("ImageType", "DriverPic");
            // Sent as a JSON boolean, not the text "false".
            imageRequestPayload.put("returnThumb", false);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject imageRequest = new JSONObject();
        try {
            imageRequest.put("SenderId", Utils.getClientId());
            imageRequest.put("PayloadType", "UploadPicture");
            imageRequest.put("Initiator", "Passenger");
            imageRequest.put("Message", Constants.AppNameAndVersion);
            imageRequest.put("Version", Constants.AppNameAndVersion);
            imageRequest.put("Payload", imageRequestPayload);

        } catch (JSONException e) {
            // Errors while building the envelope are only logged, and the post still runs.
            e.printStackTrace();
        }

        String result = HttpRequests.HttpPostRequests("/driverprofile/getpicture", imageRequest);
        deliverResultToReceiver(result);

    }


    private void deliverResultToReceiver(String result) {
        Bundle bundle = new Bundle();
        bundle.putString("result", result);
        mReceiver.send(0, bundle);
    }
}
