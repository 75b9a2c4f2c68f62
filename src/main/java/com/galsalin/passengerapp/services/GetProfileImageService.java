/*
 * Fetches the passenger's own profile picture, identified by the client id, and returns the raw
 * reply through the caller's ResultReceiver. onHandleIntent needs no extras beyond the receiver.
 * It builds a payload from Utils.getClientId with image type PassengerPic, wraps it in the
 * passenger envelope, posts it and hands the response to deliverResultToReceiver.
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

public class GetProfileImageService extends IntentService {
    private static final String TAG = "GetProfileImageIntentService";
    protected ResultReceiver mReceiver;

    public GetProfileImageService(String name) {
        super(name);
    }

    public GetProfileImageService(){
        super(TAG);
    }


    @Override
    protected void onHandleIntent(Intent intent) {

        mReceiver = intent.getParcelableExtra(Constants.RECEIVER);
        if (mReceiver == null) {
            Log.wtf(TAG, "No receiver received. There is nowhere to send the results.");
            return;
        }
        JSONObject getPictureRequestPayload = new JSONObject();
        try {
            getPictureRequestPayload.put("OperatorUserId", "Abel");
            getPictureRequestPayload.put("Message", "Sent from Android Passenger App");
            // If no client id is available, put with null drops ClientId here and SenderId below,
            // and the request is still sent.
            getPictureRequestPayload.put("ClientId", Utils.getClientId());
            getPictureRequestPayload.put("ImageType", "PassengerPic");

        } catch (JSONException e) {
            // Build errors are only logged, and the post goes ahead with a partly filled payload.
            e.printStackTrace();
        }
        JSONObject getPictureRequest = new JSONObject();
        try {
            getPictureRequest.put("Initiator", "Passenger");
            getPictureRequest.put("SenderId", Utils.getClientId());
            getPictureRequest.put("PayloadType", "GetPicture");
            getPictureRequest.put("Message", Constants.AppNameAndVersion);
            getPictureRequest.put("Version", Constants.AppNameAndVersion);
            getPictureRequest.put("Payload", getPictureRequestPayload);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        String res = HttpRequests.HttpPostRequests("/passenger/getpicture",getPictureRequest);
        deliverResultToReceiver(res);
    }

    private void deliverResultToReceiver(String result) {
        Bundle bundle = new Bundle();
        bundle.putString("result", result);
        // Every outcome uses result code 0, and the receiver reads the reply text under "result".
        mReceiver.send(0, bundle);
    }
}
