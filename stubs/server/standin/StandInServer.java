// Stand-in for the servers the app talks to: the operator's dispatch backend, Google's geocoding
// and directions web services and Stripe's token API, answered on 127.0.0.1 for the device runner
// and the tests.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One HTTP server on a free local port: routes each request path to the part that answers it
 * (Passengers, Dispatch, Cards, Maps) and keeps the outbox of the SMS and e-mails it "sent".
 */
public class StandInServer {

    /** Status and body of one reply. */
    static final class Reply {
        final int status;
        final String body;

        Reply(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    private final HttpServer server;
    private final List<String> outbox = new ArrayList<>();
    private final Passengers passengers;
    private final Cards cards;
    private final Dispatch dispatch;
    private final Maps maps;

    private StandInServer(Path data) throws IOException {
        try {
            JSONObject operator = new JSONObject(read(data.resolve("operator.json")));
            passengers = new Passengers(operator.getJSONArray("Accounts"), outbox);
            cards = new Cards(passengers);
            maps = new Maps(new JSONArray(read(data.resolve("places.json"))), operator.getDouble("AverageSpeedKmh"));
            dispatch = new Dispatch(operator, new JSONArray(read(data.resolve("drivers.json"))), passengers, cards);
        } catch (JSONException e) {
            throw new IOException("Bad data file in " + data, e);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
    }

    /** Starts a server on 127.0.0.1 and a free port with the data files of standin.data. */
    public static StandInServer start() throws IOException {
        StandInServer standIn = new StandInServer(Paths.get(System.getProperty("standin.data", "stubs/data")));
        standIn.server.start();
        return standIn;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** What the server "sent" by SMS and e-mail, oldest first. */
    public synchronized List<String> outbox() {
        return new ArrayList<>(outbox);
    }

    /** Who the push registration id is bound to: a ClientId, "0" when unbound, null when unknown. */
    public synchronized String pushRegistrationUser(String id) {
        return passengers.registeredUser(id);
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> query = params(exchange.getRequestURI().getRawQuery());
            synchronized (this) {
                reply = route(exchange.getRequestURI().getPath(), query, body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Reply(500, "");
        }
        byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Reply route(String path, Map<String, String> query, String body) throws JSONException {
        switch (path) {
            case "/maps/api/geocode/json": return ok(maps.geocode(query));
            case "/maps/api/directions/json": return ok(maps.directions(query));
            case "/v1/tokens": return cards.token(params(body));
            case "/registerController/newRegistrationId": return ok(passengers.newRegistrationId(query.get("handle")));
            case "/registerController/register": return passengers.register(query.get("id"), new JSONObject(body));
        }
        JSONObject msg = body.isEmpty() ? new JSONObject() : new JSONObject(body);
        JSONObject p = msg.optJSONObject("Payload");
        if (p == null) {
            p = new JSONObject();
        }
        String orderId = msg.optString("OrderId");
        switch (path) {
            case "/passenger/addPassenger": return ok(passengers.add(p));
            case "/passenger/login": return ok(passengers.login(p));
            case "/passenger/toSendPhoneNumberVerificationCodeUseThisApi": return ok(passengers.sendSmsCode(p));
            case "/passenger/verifyMobileNumber": return ok(passengers.verifyMobile(p));
            case "/passenger/updateMobileNumber": return ok(passengers.updateMobile(p));
            case "/passenger/sendResetPasswordEmail": return ok(passengers.sendResetCode(p));
            case "/passenger/resetPassword": return ok(passengers.resetPassword(p));
            case "/passenger/getpicture": return ok(passengers.picture(p));
            case "/passenger/uploadpicture": return ok(passengers.uploadPicture(p));
            case "/passenger/rateDriver": return ok(dispatch.rate(orderId, p));
            case "/driver/nearest": return ok(dispatch.nearest(p));
            case "/driver/myDriver": return ok(dispatch.track(orderId));
            case "/driverprofile/getpicture": return ok(dispatch.driverPicture(p));
            case "/order/availability": return ok(dispatch.availability(orderId, p));
            case "/order/clientbooking": return ok(dispatch.confirm(orderId, p));
            case "/order/listorder": return ok(dispatch.list(p));
            case "/order/checkCancelFee": return ok(dispatch.cancelFee(orderId));
            case "/order/update": return ok(dispatch.update(orderId, p));
            case "/operator/getTimelyBookingSettings": return ok(dispatch.timelySettings());
            case "/stripe/listCards": return ok(cards.list(p));
            case "/stripe/addCard": return ok(cards.add(p));
            case "/stripe/makeCardDefault": return ok(cards.makeDefault(p));
            case "/stripe/deletecards": return ok(cards.delete(p));
            default: return new Reply(404, "");
        }
    }

    private static Reply ok(String body) {
        return new Reply(200, body);
    }

    /**
     * The backend's reply form: the JSON text as one JSON string literal, which the app's
     * receivers unwrap by dropping the outer quotes and every backslash.
     */
    static String wrap(JSONObject o) {
        return JSONObject.quote(o.toString());
    }

    /** A JSON object from key, value pairs. */
    static JSONObject json(Object... keyValues) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            o.put((String) keyValues[i], keyValues[i + 1]);
        }
        return o;
    }

    /** "lat,lng" (spaces allowed) as {lat, lng}, or null when absent, "Unknown" or malformed. */
    static double[] latLng(String text) {
        if (text == null) {
            return null;
        }
        String[] parts = text.split(",");
        try {
            return parts.length == 2 ? new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Decoded name=value pairs of a query string or form body. */
    static Map<String, String> params(String text) {
        Map<String, String> map = new HashMap<>();
        if (text == null || text.isEmpty()) {
            return map;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    private static String read(Path file) throws IOException {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }
}
