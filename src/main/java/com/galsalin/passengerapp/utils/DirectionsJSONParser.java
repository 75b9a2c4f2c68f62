/*
 * Turns a Google Directions JSON response into point lists: parse walks routes, legs and steps,
 * hands each step's encoded polyline to decodePoly, and flattens the decoded points of all legs of
 * one route into a single list of lat/lng string maps. decodePoly keeps no state between calls, so
 * one parser instance can serve any number of responses.
 */
package com.galsalin.passengerapp.utils;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class to parse a Google Directions response in JSON format
 */
public class DirectionsJSONParser {

    /**
     * Receives a JSONObject and returns a list of lists containing latitude and longitude
     */
    public List<List<HashMap<String, String>>> parse(JSONObject jObject) {

        // The list is returned even when an exception stops the loops, so routes finished before
        // the error are kept while the route being read is dropped; a null response or one with no
        // "routes" key gives an empty list.
        List<List<HashMap<String, String>>> routes = new ArrayList<>();
        JSONArray jRoutes;
        JSONArray jLegs;
        JSONArray jSteps;

        try {

            jRoutes = jObject.getJSONArray("routes");

            /* Traversing all routes */
            for (int i = 0; i < jRoutes.length(); i++) {
                jLegs = ((JSONObject) jRoutes.get(i)).getJSONArray("legs");
                List<HashMap<String, String>> path = new ArrayList<>();

                /* Traversing all legs */
                for (int j = 0; j < jLegs.length(); j++) {
                    jSteps = ((JSONObject) jLegs.get(j)).getJSONArray("steps");

                    /* Traversing all steps */
                    for (int k = 0; k < jSteps.length(); k++) {
                        // The casts assume "polyline" is an object and "points" a string; anything
                        // else throws ClassCastException, which the general catch below takes,
                        // ending the parse.
                        String polyline = (String) ((JSONObject) ((JSONObject) jSteps.get(k)).get("polyline")).get("points");
                        List<LatLng> list = decodePoly(polyline);

                        /* Traversing all points */
                        for (int l = 0; l < list.size(); l++) {
                            HashMap<String, String> hm = new HashMap<>();
                            // Coordinates are stored through Double.toString, so callers get
                            // strings and must parse them back to double.
                            hm.put("lat", Double.toString((list.get(l)).latitude));
                            hm.put("lng", Double.toString((list.get(l)).longitude));
                            path.add(hm);
                        }
                    }
                }
                // All legs of a route make one path
                routes.add(path);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {

        }
        return routes;
    }

    /**
     * Method to decode polyline points
     */
    private List<LatLng> decodePoly(String encoded) {

        List<LatLng> poly = new ArrayList<>();
        // lat and lng accumulate across the loop because each encoded pair is a delta from the
        // previous point.
        int index = 0, n = encoded.length();
        int lat = 0, lng = 0;

        // A truncated string makes charAt throw StringIndexOutOfBoundsException, which reaches the
        // general catch in parse.
        while (index < n) {
            int shift = 0, result = 0;
            int b;
            do {
                // Each character minus 63 gives a 6-bit group: the low 5 bits are data, added low
                // chunk first, and the 0x20 bit says another chunk follows.
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);

            // The low bit marks a negative delta stored as a complement; e.g. result 3 gives ~(3
            // >> 1) = -2, while result 2 gives 1.
            int dlat = (((result & 1) != 0 ? ~(result >> 1) : (result >> 1)));
            lat += dlat;

            shift = 0;
            result = 0;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);

            int dlng = (((result & 1) != 0 ? ~(result >> 1) : (result >> 1)));
            lng += dlng;
            // Values are degrees times 1e5, so an accumulated lat of 3850000 becomes 38.5.
            LatLng p = new LatLng((((double) lat / 1E5)),
                    (((double) lng / 1E5)));
            poly.add(p);
        }
        return poly;
    }
}
