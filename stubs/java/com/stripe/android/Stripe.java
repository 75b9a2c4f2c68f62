/*
 * Stand-in for Stripe's Android client (Stripe): a plain working client of the token API, not the
 * real library.
 */
package com.stripe.android;

import android.os.AsyncTask;

import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Turns card details into a token through the billing service's token API:
 * POST {passengerapp.stripe.url, default https://api.stripe.com}/v1/tokens, form-encoded
 * card[number], card[exp_month], card[exp_year], card[cvc], with "Authorization: Bearer KEY".
 * HTTP 200 carries {"id":"tok_..."}; other codes carry {"error":{"message":"..."}}.
 */
public class Stripe {

    public void createToken(final Card card, final String publishableKey, final TokenCallback callback) {
        new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... params) {
                try {
                    String body = "card[number]=" + URLEncoder.encode(card.getNumber(), "UTF-8")
                            + "&card[exp_month]=" + card.getExpMonth()
                            + "&card[exp_year]=" + card.getExpYear()
                            + "&card[cvc]=" + URLEncoder.encode(card.getCVC(), "UTF-8");
                    // The base URL is read from the passengerapp.stripe.url system property, a
                    // setting of this stub only.
                    URL url = new URL(System.getProperty("passengerapp.stripe.url", "https://api.stripe.com") + "/v1/tokens");
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Authorization", "Bearer " + publishableKey);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    OutputStream out = connection.getOutputStream();
                    out.write(body.getBytes("UTF-8"));
                    out.close();
                    int code = connection.getResponseCode();
                    InputStream in = code == 200 ? connection.getInputStream() : connection.getErrorStream();
                    if (in == null) {
                        throw new IOException("HTTP " + code + " without a body");
                    }
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        bytes.write(buffer, 0, n);
                    }
                    in.close();
                    JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                    if (code == 200) {
                        return new Token(json.getString("id"));
                    }
                    return new Exception(json.getJSONObject("error").getString("message"));
                } catch (Exception e) {
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                if (result instanceof Token) {
                    callback.onSuccess((Token) result);
                } else {
                    callback.onError((Exception) result);
                }
            }
        }.execute();
    }
}
