// Stand-in for Google's geocoding (/maps/api/geocode/json) and directions
// (/maps/api/directions/json) web services, answering from the places data file.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static standin.StandInServer.json;
import static standin.StandInServer.latLng;

/**
 * Reverse geocoding to the nearest place within 2 km, forward search in the places' names and
 * addresses within the given bounds, and L-shaped routes encoded with Google's polyline algorithm.
 */
class Maps {

    private static final double REVERSE_RANGE_METRES = 2000;

    private final JSONArray places;
    private final double metresPerSecond;

    Maps(JSONArray places, double averageSpeedKmh) {
        this.places = places;
        this.metresPerSecond = averageSpeedKmh / 3.6;
    }

    /** ?latlng=lat,lng (reverse) or ?address=TEXT[&bounds=swlat,swlng|nelat,nelng] (forward). */
    String geocode(Map<String, String> query) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        if (query.containsKey("latlng")) {
            final double[] at = latLng(query.get("latlng"));
            if (at == null || Math.abs(at[0]) > 90 || Math.abs(at[1]) > 180) {
                return json("status", "INVALID_REQUEST", "results", new JSONArray()).toString();
            }
            for (int i = 0; i < places.length(); i++) {
                // Results come only from the places file and only within 2 km of the point, while
                // Google's reverse geocoding is not limited to a fixed list of places or a radius.
                if (metres(at, position(places.getJSONObject(i))) <= REVERSE_RANGE_METRES) {
                    found.add(places.getJSONObject(i));
                }
            }
            Collections.sort(found, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject a, JSONObject b) {
                    return Double.compare(metres(at, position(a)), metres(at, position(b)));
                }
            });
        } else if (query.containsKey("address")) {
            String[] words = query.get("address").toLowerCase().replace(",", " ").trim().split("\\s+");
            String[] bounds = query.getOrDefault("bounds", "").split("\\|");
            double[] sw = bounds.length == 2 ? latLng(bounds[0]) : null;
            double[] ne = bounds.length == 2 ? latLng(bounds[1]) : null;
            for (int i = 0; i < places.length(); i++) {
                JSONObject place = places.getJSONObject(i);
                String text = (place.getString("name") + " " + formattedAddress(place)).toLowerCase();
                boolean matches = !words[0].isEmpty();
                for (String word : words) {
                    matches &= text.contains(word);
                }
                double[] at = position(place);
                // Bounds here drop places outside the box, whereas Google's bounds parameter only
                // biases results toward the box and does not restrict them.
                if (matches && (sw == null || ne == null
                        || (at[0] >= sw[0] && at[0] <= ne[0] && at[1] >= sw[1] && at[1] <= ne[1]))) {
                    found.add(place);
                }
            }
        } else {
            return json("status", "INVALID_REQUEST", "results", new JSONArray()).toString();
        }
        JSONArray results = new JSONArray();
        for (JSONObject place : found) {
            results.put(result(place));
        }
        return json("status", found.isEmpty() ? "ZERO_RESULTS" : "OK", "results", results).toString();
    }

    /** ?origin=lat,lng&destination=lat,lng: one route, one leg, one step per side of the L. */
    String directions(Map<String, String> query) throws JSONException {
        double[] origin = latLng(query.get("origin"));
        double[] destination = latLng(query.get("destination"));
        if (origin == null || destination == null) {
            return json("status", "INVALID_REQUEST", "routes", new JSONArray()).toString();
        }
        // The route is two straight steps through this corner, not along roads as Google's
        // directions are, and every duration comes from one fixed average speed.
        double[] corner = {origin[0], destination[1]};
        JSONArray steps = new JSONArray();
        steps.put(step(origin, corner));
        steps.put(step(corner, destination));
        double distance = metres(origin, corner) + metres(corner, destination);
        // Distance and duration carry only value, without the text field that Google's directions
        // give alongside it.
        JSONObject leg = json("steps", steps,
                "distance", json("value", Math.round(distance)),
                "duration", json("value", Math.round(distance / metresPerSecond)));
        return json("status", "OK", "routes", new JSONArray().put(json("legs", new JSONArray().put(leg)))).toString();
    }

    /** Length in metres of the route that directions gives between two points. */
    static double routeMetres(double[] from, double[] to) {
        double[] corner = {from[0], to[1]};
        return metres(from, corner) + metres(corner, to);
    }

    /** Great-circle distance in metres (haversine). */
    static double metres(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]);
        double dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    private JSONObject step(double[] from, double[] to) throws JSONException {
        List<double[]> points = new ArrayList<>();
        for (int i = 0; i <= 3; i++) {
            points.add(new double[]{from[0] + (to[0] - from[0]) * i / 3, from[1] + (to[1] - from[1]) * i / 3});
        }
        double distance = metres(from, to);
        return json("polyline", json("points", encode(points)),
                "distance", json("value", Math.round(distance)),
                "duration", json("value", Math.round(distance / metresPerSecond)));
    }

    /** Google's encoded polyline algorithm: 1e5 degrees, deltas, zig-zag sign, 5-bit chunks. */
    static String encode(List<double[]> points) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] point : points) {
            long lat = Math.round(point[0] * 1e5), lng = Math.round(point[1] * 1e5);
            for (long delta : new long[]{lat - lastLat, lng - lastLng}) {
                long value = delta < 0 ? ~(delta << 1) : delta << 1;
                while (value >= 0x20) {
                    out.append((char) ((0x20 | (value & 0x1f)) + 63));
                    value >>= 5;
                }
                out.append((char) (value + 63));
            }
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }

    private static JSONObject result(JSONObject place) throws JSONException {
        JSONArray components = new JSONArray();
        components.put(component(place.getString("name"), place.getString("name"), "point_of_interest", "establishment"));
        components.put(component(place.getString("streetNumber"), place.getString("streetNumber"), "street_number"));
        components.put(component(place.getString("route"), place.getString("route"), "route"));
        components.put(component(place.getString("city"), place.getString("city"), "locality", "political"));
        components.put(component(place.getString("province"), place.getString("province"), "administrative_area_level_1", "political"));
        components.put(component(place.getString("country"), place.getString("countryCode"), "country", "political"));
        components.put(component(place.getString("postcode"), place.getString("postcode"), "postal_code"));
        // Each result lacks the place_id, types and viewport that Google's geocoder returns, and
        // no API key is checked here, unlike Google, which answers REQUEST_DENIED without a valid
        // key.
        return json("formatted_address", formattedAddress(place), "address_components", components,
                "geometry", json("location", json("lat", place.getDouble("lat"), "lng", place.getDouble("lng"))));
    }

    private static JSONObject component(String longName, String shortName, String... types) throws JSONException {
        return json("long_name", longName, "short_name", shortName, "types", new JSONArray(Arrays.asList(types)));
    }

    private static String formattedAddress(JSONObject place) throws JSONException {
        return place.getString("streetNumber") + " " + place.getString("route") + ", " + place.getString("city") + ", "
                + place.getString("province") + " " + place.getString("postcode") + ", " + place.getString("country");
    }

    private static double[] position(JSONObject place) {
        return new double[]{place.optDouble("lat"), place.optDouble("lng")};
    }
}
