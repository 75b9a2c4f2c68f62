/*
 * Wraps blocking HttpURLConnection calls on two paths: HttpPostRequests sends a JSON body to the
 * backend, while getGeocodedAddress and getAddressesFromName build a query string that geocode
 * sends to the geocoding endpoint and parses into android.location.Address objects. Both paths
 * read the reply through readAll. Failures become an empty string or an empty list rather than
 * exceptions; the one exception is out-of-range coordinates. Base URLs come from system properties
 * when they are set, so the backend and the maps host can be redirected, as AccountTest does with
 * passengerapp.url.
 */
package com.galsalin.passengerapp.utils;

import android.location.Address;

import com.google.android.gms.maps.model.LatLngBounds;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Blocking HTTP calls: JSON posts to the operator's backend and address look-ups through Google's
 * geocoding web service. Callers run them on a background thread.
 */
public class HttpRequests {

    private static final String GOOGLE_MAPS_KEY = "YOUR_GOOGLE_MAPS_API_KEY";

    /**
     * Posts the JSON to the backend base URL (the passengerapp.url setting, else
     * FlavourConstants.url_address) + path and returns the reply body; "" on any failure.
     */
    public static String HttpPostRequests(String path, JSONObject body) {
        try {
            // The property is read on every call, so setting it at runtime affects the next
            // request; path is appended as given, so it must supply any separator the base URL
            // lacks.
            URL url = new URL(System.getProperty("passengerapp.url", FlavourConstants.url_address) + path);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            // Writing the output stream sends the request; the body is the JSON's string form
            // encoded in UTF-8, matching the charset declared above.
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            // Integer division keeps only the status class: 200 and 204 give 2 and pass, while 404
            // gives 4 and returns "".
            if (connection.getResponseCode() / 100 != 2) {
                return "";
            }
            return readAll(connection.getInputStream());
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Reverse geocoding of a position; throws IllegalArgumentException for impossible coordinates.
     */
    public static List<Address> getGeocodedAddress(double lat, double lng, Locale locale) {
        // Rejects before any network use: a latitude of 91 or a longitude of -181 throws, while
        // exactly 90 or 180 passes.
        if (Math.abs(lat) > 90 || Math.abs(lng) > 180) {
            throw new IllegalArgumentException("Invalid coordinates: " + lat + ", " + lng);
        }
        // Locale.US keeps a dot as the decimal separator whatever the phone's locale, and seven
        // decimals keep about centimetre precision, so 51.5,-0.1 is sent as
        // latlng=51.5000000,-0.1000000.
        return geocode(String.format(Locale.US, "latlng=%.7f,%.7f", lat, lng), locale);
    }

    /**
     * Forward search of an address text, biased to FlavourConstants.placeSearchBounds.
     */
    public static List<Address> getAddressesFromName(String text, Locale locale) {
        LatLngBounds bounds = FlavourConstants.placeSearchBounds;
        // The bounds parameter lists the southwest corner, then the northeast one, joined by %7C,
        // the URL-encoded "|", which the escaped %% produces in the format string.
        try {
            // %20 rather than URLEncoder's "+" for spaces, which every server decodes alike.
            return geocode("address=" + URLEncoder.encode(text, "UTF-8").replace("+", "%20")
                    + String.format(Locale.US, "&bounds=%.7f,%.7f%%7C%.7f,%.7f",
                    bounds.southwest.latitude, bounds.southwest.longitude,
                    bounds.northeast.latitude, bounds.northeast.longitude), locale);
        } catch (UnsupportedEncodingException e) {
            // Java guarantees UTF-8 support, so this branch only satisfies the checked exception.
            return new ArrayList<>();
        }
    }

    /**
     * Asks the geocoding service with the given query and turns each result into an Address; an
     * empty list when nothing is found or on any failure.
     */
    private static List<Address> geocode(String query, Locale locale) {
        List<Address> addresses = new ArrayList<>();
        try {
            // language takes only the locale's language code, so a Locale of en_GB sends en.
            URL url = new URL(System.getProperty("passengerapp.maps.url", "https://maps.googleapis.com")
                    + "/maps/api/geocode/json?" + query + "&language=" + locale.getLanguage()
                    + "&key=" + GOOGLE_MAPS_KEY);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Nothing is written to this connection, so it is a GET; a non-2xx status returns the
            // empty list.
            if (connection.getResponseCode() / 100 != 2) {
                return addresses;
            }
            JSONObject reply = new JSONObject(readAll(connection.getInputStream()));
            // Any status other than OK, such as ZERO_RESULTS, returns the list while it is still
            // empty.
            if (!reply.getString("status").equals("OK")) {
                return addresses;
            }
            JSONArray results = reply.getJSONArray("results");
            for (int i = 0; i < results.length(); i++) {
                JSONObject result = results.getJSONObject(i);
                Address address = new Address(locale);
                address.setAddressLine(0, result.getString("formatted_address"));
                JSONArray components = result.getJSONArray("address_components");
                for (int j = 0; j < components.length(); j++) {
                    JSONObject component = components.getJSONObject(j);
                    String name = component.getString("long_name");
                    // Google lists the most specific part first: a house number or a place name.
                    if (j == 0) {
                        address.setFeatureName(name);
                    }
                    JSONArray types = component.getJSONArray("types");
                    // A component can carry several types, and each matching type sets its field;
                    // a later component of the same type overwrites an earlier one.
                    for (int k = 0; k < types.length(); k++) {
                        switch (types.getString(k)) {
                            case "postal_code":
                                address.setPostalCode(name);
                                break;
                            case "locality":
                                address.setLocality(name);
                                break;
                            case "route":
                                address.setThoroughfare(name);
                                break;
                            case "country":
                                address.setCountryName(name);
                                // For a country component, short_name holds the two-letter code
                                // and long_name the full name.
                                address.setCountryCode(component.getString("short_name"));
                                break;
                        }
                    }
                }
                JSONObject location = result.getJSONObject("geometry").getJSONObject("location");
                address.setLatitude(location.getDouble("lat"));
                address.setLongitude(location.getDouble("lng"));
                addresses.add(address);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A parse or network failure drops any addresses already built, so a caller gets
            // either a complete list or an empty one.
            return new ArrayList<>();
        }
        return addresses;
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        // Decodes the bytes as UTF-8, whatever charset the server declares.
        return out.toString("UTF-8");
    }
}
