/*
 * Sends the current user's picture to the server. On the worker thread it takes the client id from
 * Utils and the encoded image text from Utils.profileImage, and puts them in the Payload of a
 * Passenger envelope tagged UploadPicture. The envelope is posted to /passenger/uploadpicture, and
 * the reply goes to the ResultReceiver. Utils.profileImage must be set before the service starts,
 * because it is read here rather than passed in the intent. If the intent carries no receiver, the
 * upload is skipped.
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

/**
 * Uploads the signed-in passenger's picture from Utils.profileImage; the raw server reply goes back
 * under "result".
 */
public class UploadProfileImageService extends IntentService {
    private static final String TAG = "UploadProfileImageIS";

    protected ResultReceiver mReceiver;

    public UploadProfileImageService(String name) {
        super(name);
    }

    public UploadProfileImageService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        mReceiver = intent.getParcelableExtra(Constants.RECEIVER);
        if (mReceiver == null) {
            Log.wtf(TAG, "No receiver received. There is nowhere to send the results.");
            return;
        }
        //Body
        JSONObject data = new JSONObject();
        // Example: an image string "ab\r\ncd" goes into Image as "abcd". If Utils.profileImage is
        // null, the replace call throws NullPointerException on the worker thread.
        try {
            // Read from Utils when the intent is handled, so the id and image sent are the ones
            // held when the worker runs, not when the intent was built.
            data.put("ClientId", Utils.getClientId());
            // Base64.DEFAULT breaks the text into lines; the server takes it in one piece.
            data.put("Image", Utils.profileImage.replace("\n", "").replace("\r", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject json = new JSONObject();
        try {
            json.put("Initiator", "Passenger");
            json.put("SenderId", Utils.getClientId());
            json.put("PayloadType", "UploadPicture");
            json.put("Message", Constants.AppNameAndVersion);
            json.put("Version", Constants.AppNameAndVersion);
            json.put("Payload", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A blocking call that returns the reply text; it runs on the worker thread, so the UI is
        // not held up.
        String result = HttpRequests.HttpPostRequests("/passenger/uploadpicture", json);

        deliverResultToReceiver(result);
    }

    private void deliverResultToReceiver(String result) {
        Bundle bundle = new Bundle();
        bundle.putString("result", result);
        // Code 0 for every reply, as in the other services; the caller has to parse "result" to
        // learn the outcome.
        mReceiver.send(0, bundle);
    }
}
