/*
 * Fetches route directions between two points from the Directions web API and returns the response
 * body as one string to the caller's ResultReceiver. onHandleIntent builds a GET URL from the
 * origin and dest extras and reads the whole body line by line. It always delivers, even when the
 * request fails; in that case the string holds whatever was read so far, often nothing.
 */
package com.galsalin.passengerapp.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import com.galsalin.passengerapp.utils.Constants;

public class GetGoogleDirectionService extends IntentService {
    private static final String TAG = "GetGoogleDirectionService";
    protected ResultReceiver mReceiver;

    public GetGoogleDirectionService(String name){
        super(TAG);
    }

    public GetGoogleDirectionService(){
        super(TAG);
    }



    @Override
    protected void onHandleIntent(Intent intent) {

        mReceiver = intent.getParcelableExtra(Constants.RECEIVER);
        if (mReceiver == null) {
            Log.wtf(TAG, "No receiver received. There is nowhere to send the results.");
            return;
        }

        String originLL = intent.getStringExtra("origin");
        String destLL = intent.getStringExtra("dest");
        InputStream iStream  = null;

        // Building the parameters to the web service
        String key = "YOUR_GOOGLE_MAPS_API_KEY";
        // Only spaces are escaped, as %20. Other reserved characters pass through unencoded, and a
        // missing extra becomes the text "null". Example: origin "51.5, -0.12" yields
        // "origin=51.5,%20-0.12".
        String parameters = "key="+key+"&"+("origin="+originLL).replace(" ", "%20")+"&"+("destination="+destLL).replace(" ", "%20")+"&sensor=false";

        // Output format
        String output = "json";

        // Building the url to the web service; the passengerapp.maps.url setting replaces Google's base
        String url = System.getProperty("passengerapp.maps.url", "https://maps.googleapis.com") + "/maps/api/directions/"+output+"?"+parameters;

        StringBuilder json = new StringBuilder();
        try{
            // Fetching the data from the web service
            URL directionsUrl = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) directionsUrl.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            connection.connect();
            iStream = connection.getInputStream();

            BufferedReader br = new BufferedReader(new InputStreamReader(iStream));

            String line;
            // readLine drops line terminators, so lines are joined with nothing between them. JSON
            // tolerates this because whitespace between its tokens is insignificant.
            while( ( line = br.readLine()) != null){

                json.append(line);
            }

        }catch(Exception e){
            // Any failure is only logged, including an error status of 400 or above, which makes
            // getInputStream throw. Delivery still happens below.
            e.printStackTrace();
        }finally{
            // iStream stays null if the failure came before a stream was opened, hence the check.
            if (iStream != null) {
                try {
                    iStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        deliverResultToReceiver(json.toString());

    }


    private void deliverResultToReceiver(String result) {
        Bundle bundle = new Bundle();
        bundle.putString("result", result);
        mReceiver.send(0, bundle);
    }

}
