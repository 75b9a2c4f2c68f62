// Stand-in for the dispatch part of the operator's backend: nearest drivers, price quotes,
// bookings, driver allocation and tracking, cancellation, ratings, order history, driver photos
// and the hire-by-the-minute settings.
package standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static standin.StandInServer.json;
import static standin.StandInServer.latLng;
import static standin.StandInServer.wrap;

/**
 * Drivers (from the data file, moving as they work) and orders kept in memory. Prices come from
 * the route length and the operator's rates, ETAs from the driver's distance at the operator's
 * average speed; each tracking poll moves an order one step through its states.
 */
class Dispatch {

    private static final DateTimeFormatter PICKUP_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd['T'][' ']HH:mm[:ss]");

    /** One driver: the data file's fields, the current position and the order being served. */
    static class Driver {
        JSONObject data;
        double[] at;
        Order order;
        String picture;
    }

    /** One order, from the quote on. */
    static class Order {
        String id, clientId, vehicleType, pickupTime, fromName, fromPostcode, toName, toPostcode;
        String paymentType = "Cash", partnerId, rating = "";
        double[] from, to;
        double price;
        boolean confirmed;
        String state, driverState;
        Driver driver;
    }

    private final JSONObject operator;
    private final List<Driver> drivers = new ArrayList<>();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final Passengers passengers;
    private final Cards cards;
    private final double rangeMetres, metresPerSecond, metresPerPoll;
    private int nextOrderId = 5001;

    Dispatch(JSONObject operator, JSONArray driverData, Passengers passengers, Cards cards) throws JSONException {
        this.operator = operator;
        this.passengers = passengers;
        this.cards = cards;
        rangeMetres = operator.getDouble("DriverSearchRadiusKm") * 1000;
        metresPerSecond = operator.getDouble("AverageSpeedKmh") / 3.6;
        metresPerPoll = operator.getDouble("MetresPerPoll");
        for (int i = 0; i < driverData.length(); i++) {
            Driver driver = new Driver();
            driver.data = driverData.getJSONObject(i);
            driver.at = latLng(driver.data.getString("LastKnownLatLon"));
            drivers.add(driver);
        }
    }

    /** Free drivers within range of PassengerLocation, nearest first. */
    String nearest(JSONObject p) throws JSONException {
        double[] at = latLng(p.optString("PassengerLocation"));
        JSONArray list = new JSONArray();
        if (at != null) {
            for (Driver d : freeDrivers(at, null)) {
                list.put(json("DriverId", d.data.getString("DriverId"), "LastKnownLatLon", format(d.at),
                        "VehicleTypeText", d.data.getString("VehicleTypeText"), "ETASeconds", eta(d.at, at)));
            }
        }
        return wrap(json("Payload", json("NearestDrivers", list)));
    }

    /** A price quote; repeated for the same unconfirmed OrderId it updates that quote. */
    String availability(String orderId, JSONObject p) throws JSONException {
        JSONArray requests = p.optJSONArray("SpecialRequests");
        String vehicle = requests != null && requests.length() > 0 ? requests.getString(0) : "Car";
        JSONObject rate = operator.getJSONObject("Rates").optJSONObject(vehicle);
        double[] from = latLng(p.optString("FromLocationLatLong"));
        double[] to = latLng(p.optString("ToLocationLatLong"));
        String model = p.optString("PaymentModel", to == null ? "Meter" : "Fixed");
        int minutes = p.optInt("TimelyMinutesBooked");
        if (rate == null) {
            return wrap(json("Message", "Sorry, we do not serve " + vehicle + " bookings."));
        }
        if (from == null) {
            return wrap(json("Message", "Please, choose a pickup location."));
        }
        if ("Timely".equals(model) && !isTimelyOption(minutes)) {
            return wrap(json("Message", "Please, choose one of the hire periods offered."));
        }
        List<Driver> free = freeDrivers(from, vehicle);
        boolean later = isLater(p.optString("PickupTime"));
        if (!later && free.isEmpty()) {
            return wrap(json("Message", "Sorry, no " + vehicle + " is available near your pickup location at the moment."));
        }
        Order order = orders.get(orderId);
        if (order == null || order.confirmed) {
            order = new Order();
            order.id = String.valueOf(nextOrderId++);
            orders.put(order.id, order);
        }
        order.clientId = p.optString("ClientId");
        order.vehicleType = vehicle;
        order.pickupTime = p.optString("PickupTime");
        order.from = from;
        order.fromName = p.optString("FromLocation");
        order.fromPostcode = p.optString("FromLocationPostcode");
        order.to = to;
        order.toName = p.optString("ToLocation");
        order.toPostcode = p.optString("ToLocationPostcode");
        if ("Timely".equals(model)) {
            order.price = minutes * rate.getDouble("PerMinute");
        } else if (to == null) {
            order.price = rate.getDouble("BaseFare");
        } else {
            order.price = rate.getDouble("BaseFare") + rate.getDouble("PerKm") * Maps.routeMetres(from, to) / 1000;
        }
        order.price = Math.round(order.price * 100) / 100.0;
        JSONObject payload = json("OrderId", order.id, "Price", order.price, "PaymentModel", model, "VehicleType", vehicle);
        if (!later) {
            payload.put("ETASeconds", eta(free.get(0).at, from));
        }
        return wrap(json("Payload", payload));
    }

    /** Confirms a quote for a signed-in client paying by card (Stripe), account or cash. */
    String confirm(String orderId, JSONObject p) throws JSONException {
        Order order = orders.get(orderId);
        Passengers.Passenger passenger = passengers.get(p.optString("ClientId"));
        String method = p.optString("PaymentMethod", "Cash");
        if (order == null || order.confirmed) {
            return wrap(json("Message", "This quote is no longer valid, please ask for a new price."));
        }
        if (passenger == null) {
            return wrap(json("Message", "Please, sign in to book."));
        }
        if ("Stripe".equals(method)) {
            Cards.Card card = cards.find(passenger.clientId, p.optString("PaymentReference"));
            if (card == null) {
                return wrap(json("Message", "Please, choose a payment card."));
            }
            if (card.isExpired()) {
                return wrap(json("Message", "Your card has expired, please choose another one."));
            }
        }
        if ("Account".equals(method) && passenger.accountId.isEmpty()) {
            return wrap(json("Message", "Your profile has no account to charge."));
        }
        order.clientId = passenger.clientId;
        order.paymentType = method;
        order.partnerId = p.has("PartnerId") ? p.getString("PartnerId") : null;
        order.confirmed = true;
        order.state = isLater(order.pickupTime) ? "Later" : "NotAllocated";
        return wrap(json("Payload", orderJson(order), "Message", "Your booking is confirmed."));
    }

    /**
     * One tracking poll moves the order one step: NotAllocated (job offered to the nearest free
     * driver) or NoDrivers, Allocated (driver assigned, then driving to the pickup, then arrived),
     * InProgress (driving to the drop-off), Complete. Later stays until it is due.
     */
    String track(String orderId) throws JSONException {
        Order order = orders.get(orderId);
        if (order == null || !order.confirmed) {
            return wrap(json("Message", "There is no such order."));
        }
        advance(order);
        JSONArray list = new JSONArray();
        Driver d = order.driver;
        if (d != null && ("Allocated".equals(order.state) || "InProgress".equals(order.state))) {
            double[] target = "InProgress".equals(order.state) ? (order.to != null ? order.to : d.at) : order.from;
            JSONObject entry = new JSONObject(d.data.toString());
            entry.put("LastKnownLatLon", format(d.at));
            entry.put("ETASeconds", eta(d.at, target));
            entry.put("DriverState", order.driverState);
            list.put(entry);
        }
        return wrap(json("Payload", json("OrderState", order.state, "Price", order.price, "NearestDrivers", list)));
    }

    private void advance(Order order) {
        Driver d = order.driver;
        switch (order.state) {
            case "Later":
                if (isLater(order.pickupTime)) {
                    return;
                }
                order.state = "NotAllocated";
                // fall through: a due booking is dispatched like one for now
            case "NotAllocated":
            case "NoDrivers":
                if (d != null) {
                    order.state = "Allocated";
                    order.driverState = "Allocated";
                    return;
                }
                List<Driver> free = freeDrivers(order.from, order.vehicleType);
                if (free.isEmpty()) {
                    order.state = "NoDrivers";
                    return;
                }
                order.driver = free.get(0);
                order.driver.order = order;
                order.state = "NotAllocated";
                return;
            case "Allocated":
                if ("ArrivedAtPickup".equals(order.driverState)) {
                    order.state = "InProgress";
                    order.driverState = "DrivingToDestination";
                    if (order.to != null) {
                        move(d, order.to);
                    }
                } else {
                    order.driverState = move(d, order.from) ? "ArrivedAtPickup" : "DrivingToPickup";
                }
                return;
            case "InProgress":
                if (order.to == null || Maps.metres(d.at, order.to) < 1) {
                    order.state = "Complete";
                    d.order = null;
                } else {
                    move(d, order.to);
                }
                return;
            default:
        }
    }

    /** 0 until a driver is allocated, the operator's fee from then on. */
    String cancelFee(String orderId) throws JSONException {
        Order order = orders.get(orderId);
        if (order == null || !order.confirmed) {
            return wrap(json("Message", "There is no such order."));
        }
        return wrap(json("Payload", json("CancelFee", fee(order))));
    }

    /** Cancels the order (CancelJob), as missed when MissedJob; the answer is a quoted string. */
    String update(String orderId, JSONObject p) {
        Order order = orders.get(orderId);
        if (order == null || !order.confirmed) {
            return JSONObject.quote("There is no such order.");
        }
        if (!p.optBoolean("CancelJob")) {
            return JSONObject.quote("Nothing to update.");
        }
        if ("Complete".equals(order.state) || "Cancelled".equals(order.state) || "Missed".equals(order.state)) {
            return JSONObject.quote("The order is already " + order.state + ".");
        }
        order.price = fee(order);
        order.state = p.optBoolean("MissedJob") ? "Missed" : "Cancelled";
        if (order.driver != null) {
            order.driver.order = null;
        }
        return JSONObject.quote("Updated");
    }

    String rate(String orderId, JSONObject p) {
        Order order = orders.get(orderId);
        if (order == null || !"Complete".equals(order.state)) {
            return JSONObject.quote("There is no completed order to rate.");
        }
        order.rating = String.valueOf(p.optDouble("Rating"));
        return JSONObject.quote("Rated");
    }

    /** The client's booked orders, newest first, at most Limit. */
    String list(JSONObject p) throws JSONException {
        List<Order> mine = new ArrayList<>();
        for (Order order : orders.values()) {
            if (order.confirmed && order.clientId.equals(p.optString("ClientId"))) {
                mine.add(0, order);
            }
        }
        JSONArray list = new JSONArray();
        for (Order order : mine.subList(0, Math.min(mine.size(), p.optInt("Limit", 50)))) {
            list.put(orderJson(order));
        }
        return wrap(json("Payload", json("Orders", list)));
    }

    /** A small PNG portrait of the driver, base64 without line breaks, or an empty body. */
    String driverPicture(JSONObject p) throws JSONException {
        for (Driver d : drivers) {
            if (d.data.getString("DriverId").equals(p.optString("DriverId"))) {
                if (d.picture == null) {
                    d.picture = portrait(d.data.getString("DriverId").hashCode());
                }
                return wrap(json("Payload", json("Image", d.picture)));
            }
        }
        return "";
    }

    String timelySettings() throws JSONException {
        JSONObject perMinute = new JSONObject();
        JSONObject rates = operator.getJSONObject("Rates");
        JSONArray types = rates.names();
        for (int i = 0; i < types.length(); i++) {
            perMinute.put(types.getString(i), rates.getJSONObject(types.getString(i)).getDouble("PerMinute"));
        }
        return wrap(json("Payload", json("TimelyBookingOptions", operator.getJSONArray("TimelyBookingOptions"),
                "PricePerMinute", perMinute)));
    }

    private JSONObject orderJson(Order o) throws JSONException {
        return json("OrderId", o.id,
                "FromLocation", o.fromName, "FromLocationPostcode", orUnknown(o.fromPostcode), "FromLocationLatLong", format(o.from),
                "ToLocation", o.to == null ? "Unknown" : orUnknown(o.toName),
                "ToLocationPostcode", o.to == null ? "Unknown" : orUnknown(o.toPostcode),
                "ToLocationLatLong", o.to == null ? "Unknown,Unknown" : format(o.to),
                "OrderState", o.state, "Rating", o.rating, "TotalPrice", o.price, "PaymentType", o.paymentType,
                "PartnerId", o.partnerId == null ? JSONObject.NULL : o.partnerId,
                "PartnerName", o.driver == null ? "" : o.driver.data.getString("PartnerName"),
                "PickupTime", o.pickupTime, "VehicleType", o.vehicleType);
    }

    private double fee(Order order) {
        boolean allocated = "Allocated".equals(order.state) || "InProgress".equals(order.state);
        return allocated ? operator.optDouble("CancelFee") : 0;
    }

    /** Drivers serving no order, within range of the point, of the type (any when null), nearest first. */
    private List<Driver> freeDrivers(final double[] at, String vehicleType) {
        List<Driver> free = new ArrayList<>();
        for (Driver d : drivers) {
            if (d.order == null && Maps.metres(d.at, at) <= rangeMetres
                    && (vehicleType == null || vehicleType.equals(d.data.optString("VehicleTypeText")))) {
                free.add(d);
            }
        }
        Collections.sort(free, new Comparator<Driver>() {
            @Override
            public int compare(Driver a, Driver b) {
                return Double.compare(Maps.metres(a.at, at), Maps.metres(b.at, at));
            }
        });
        return free;
    }

    /** Moves the driver one poll's distance toward the target; true when there. */
    private boolean move(Driver d, double[] target) {
        double distance = Maps.metres(d.at, target);
        if (distance <= metresPerPoll) {
            d.at = target.clone();
            return true;
        }
        double f = metresPerPoll / distance;
        d.at = new double[]{d.at[0] + (target[0] - d.at[0]) * f, d.at[1] + (target[1] - d.at[1]) * f};
        return false;
    }

    private int eta(double[] from, double[] to) {
        return (int) Math.round(Maps.routeMetres(from, to) / metresPerSecond);
    }

    /** True while the pickup time is more than LaterBookingMinutes ahead; no time means now. */
    private boolean isLater(String pickupTime) {
        try {
            LocalDateTime pickup = LocalDateTime.parse(pickupTime.trim(), PICKUP_TIME);
            return pickup.isAfter(LocalDateTime.now().plusMinutes(operator.optInt("LaterBookingMinutes")));
        } catch (DateTimeParseException e) {
            return false;
        }
    }

    private boolean isTimelyOption(int minutes) throws JSONException {
        JSONArray options = operator.getJSONArray("TimelyBookingOptions");
        for (int i = 0; i < options.length(); i++) {
            if (options.getJSONObject(i).getInt("Minutes") == minutes) {
                return true;
            }
        }
        return false;
    }

    private static String orUnknown(String text) {
        return text == null || text.isEmpty() || "null".equals(text) ? "Unknown" : text;
    }

    private static String format(double[] at) {
        return Math.round(at[0] * 1e6) / 1e6 + "," + Math.round(at[1] * 1e6) / 1e6;
    }

    /** A 96 px head-and-shoulders silhouette on a background coloured by the seed, as base64 PNG. */
    private static String portrait(int seed) {
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        int background = 0x406080 + (seed & 0x3f3f3f);
        for (int y = 0; y < 96; y++) {
            for (int x = 0; x < 96; x++) {
                boolean head = (x - 48) * (x - 48) + (y - 38) * (y - 38) <= 18 * 18;
                boolean shoulders = (x - 48) * (x - 48) * 900 + (y - 96) * (y - 96) * 1156 <= 900 * 1156;
                image.setRGB(x, y, head || shoulders ? 0xe8e8e8 : background);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return Base64.getEncoder().encodeToString(png.toByteArray());
    }
}
