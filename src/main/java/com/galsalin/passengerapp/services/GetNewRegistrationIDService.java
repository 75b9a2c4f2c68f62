/*
 * Asks the backend for a new registration id for a handle taken from the token extra and returns
 * the raw reply through the caller's ResultReceiver. The handle travels in the query string, while
 * the JSON body holds only an operator field. No request envelope is built.
 */
package com.galsalin.passengerapp.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.annotation.Nullable;
import android.util.Log;

import com.galsalin.passengerapp.utils.Constants;
import com.galsalin.passengerapp.utils.HttpRequests;

import org.json.JSONException;
import org.json.JSONObject;

public class GetNewRegistrationIDService extends IntentService {
    private static final String TAG = "GetNewRegistrationIDIS";
    protected ResultReceiver mReceiver;


    public GetNewRegistrationIDService() {
        super(TAG);
    }

    public GetNewRegistrationIDService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        mReceiver = intent.getParcelableExtra(Constants.RECEIVER);

        if (mReceiver == null) {
            Log.wtf(TAG, "No receiver received. There is nowhere to send the results.");
            return;
        }
        String handle = intent.getStringExtra("token");

        JSONObject getRegistrationIDPayload = new JSONObject();
        try {
            getRegistrationIDPayload.put("Operator", "Abel");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The handle is concatenated without URL encoding, so characters such as & or + in it
        // change the query. A missing extra is sent as "handle=null".
        String res = HttpRequests.HttpPostRequests("/registerController/newRegistrationId?handle=" + handle, getRegistrationIDPayload);
        deliverResultToReceiver(res);
    }


    private void deliverResultToReceiver(String result) {
        Bundle bundle = new Bundle();
        bundle.putString("result", result);
        mReceiver.send(0, bundle);
    }
}
