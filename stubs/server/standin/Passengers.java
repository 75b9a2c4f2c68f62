// Stand-in for the passenger part of the operator's dispatch backend (sign-up, sign-in, SMS and
// e-mail codes, profile pictures) and for its push-notification registration controller.
package standin;

import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static standin.StandInServer.json;
import static standin.StandInServer.wrap;

/**
 * Passenger accounts kept in memory by e-mail and ClientId. Codes are random and "sent" only to
 * the outbox; an e-mail at an operator account's domain makes the passenger an account user.
 */
class Passengers {

    /** One passenger account. */
    static class Passenger {
        String clientId, email, password, firstName, lastName, mobile, accountName = "", accountId = "";
        String picture, smsCode, resetCode;
        boolean verified;
    }

    private final JSONArray accounts;
    private final List<String> outbox;
    private final Map<String, Passenger> byId = new HashMap<>();
    private final Map<String, Passenger> byEmail = new HashMap<>();
    private final Map<String, JSONObject> registrations = new HashMap<>();
    private final Random random = new Random();
    private int nextClientId = 1001;

    Passengers(JSONArray accounts, List<String> outbox) {
        this.accounts = accounts;
        this.outbox = outbox;
    }

    Passenger get(String clientId) {
        return clientId == null ? null : byId.get(clientId);
    }

    String add(JSONObject p) throws JSONException {
        String email = p.optString("Email").trim();
        String mobile = p.optString("Mobile").replaceAll("[ -]", "");
        if (p.optString("FirstName").trim().isEmpty() || p.optString("LastName").trim().isEmpty()
                || p.optString("Password").isEmpty()) {
            return wrap(json("Message", "Please, fill in your name and a password."));
        }
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return wrap(json("Message", "Please, enter a valid e-mail address."));
        }
        if (!mobile.matches("\\+?[0-9]{8,15}")) {
            return wrap(json("Message", "Please, enter a valid mobile number."));
        }
        if (byEmail.containsKey(email.toLowerCase())) {
            return wrap(json("Message", "An account with this e-mail already exists."));
        }
        Passenger passenger = new Passenger();
        passenger.clientId = String.valueOf(nextClientId++);
        passenger.email = email;
        passenger.password = p.optString("Password");
        passenger.firstName = p.optString("FirstName").trim();
        passenger.lastName = p.optString("LastName").trim();
        passenger.mobile = mobile;
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.getJSONObject(i);
            if (email.toLowerCase().endsWith("@" + account.getString("EmailDomain"))) {
                passenger.accountId = account.getString("AccountId");
                passenger.accountName = account.getString("AccountName");
            }
        }
        byId.put(passenger.clientId, passenger);
        byEmail.put(email.toLowerCase(), passenger);
        return wrap(json("Payload", profile(passenger)));
    }

    String login(JSONObject p) throws JSONException {
        Passenger passenger = byEmail.get(p.optString("Email").trim().toLowerCase());
        if (passenger == null || !passenger.password.equals(p.optString("Password"))) {
            return wrap(json("Message", "The e-mail or password is incorrect."));
        }
        return wrap(json("Payload", profile(passenger)));
    }

    String sendSmsCode(JSONObject p) throws JSONException {
        Passenger passenger = get(p.optString("ClientId"));
        if (passenger == null) {
            return wrap(json("Message", "No passenger has this id."));
        }
        passenger.smsCode = String.format("%04d", random.nextInt(10000));
        outbox.add("SMS to " + passenger.mobile + ": Your verification code is " + passenger.smsCode);
        return wrap(json("Message", "A verification code is sent to " + passenger.mobile));
    }

    String verifyMobile(JSONObject p) throws JSONException {
        Passenger passenger = get(p.optString("ClientId"));
        if (passenger == null || passenger.smsCode == null || !passenger.smsCode.equals(p.optString("Code").trim())) {
            return wrap(json("Message", "The verification code is incorrect."));
        }
        passenger.verified = true;
        passenger.smsCode = null;
        return wrap(json("Message", "Your mobile number is verified successfully."));
    }

    /** Changes the mobile number (and the names when given); the new number needs verifying. */
    String updateMobile(JSONObject p) throws JSONException {
        Passenger passenger = get(p.optString("ClientId"));
        String mobile = p.optString("Mobile").replaceAll("[ -]", "");
        if (passenger == null || !mobile.matches("\\+?[0-9]{8,15}")) {
            return wrap(json("Payload", json("isMobileUpdated", false), "Message", "Please, enter a valid mobile number."));
        }
        if (!p.optString("FirstName").trim().isEmpty()) {
            passenger.firstName = p.optString("FirstName").trim();
        }
        if (!p.optString("LastName").trim().isEmpty()) {
            passenger.lastName = p.optString("LastName").trim();
        }
        if (!mobile.equals(passenger.mobile)) {
            passenger.mobile = mobile;
            passenger.verified = false;
            passenger.smsCode = null;
        }
        return wrap(json("Payload", json("isMobileUpdated", true), "Message", "Your mobile number is updated."));
    }

    String sendResetCode(JSONObject p) throws JSONException {
        Passenger passenger = byEmail.get(p.optString("Email").trim().toLowerCase());
        if (passenger == null) {
            return wrap(json("Message", "No account is registered with this e-mail."));
        }
        passenger.resetCode = String.format("%06d", random.nextInt(1000000));
        outbox.add("E-mail to " + passenger.email + ": Your password reset code is " + passenger.resetCode);
        return wrap(json("Message", "A password reset code is sent to " + passenger.email));
    }

    String resetPassword(JSONObject p) throws JSONException {
        Passenger passenger = byEmail.get(p.optString("Email").trim().toLowerCase());
        if (passenger == null || passenger.resetCode == null || !passenger.resetCode.equals(p.optString("ResetCode").trim())) {
            return wrap(json("Message", "The reset code is incorrect."));
        }
        if (p.optString("NewPassword").isEmpty()) {
            return wrap(json("Message", "Please, enter a new password."));
        }
        passenger.password = p.optString("NewPassword");
        passenger.resetCode = null;
        return wrap(json("Message", "Your password is changed successfully."));
    }

    /** The uploaded picture, or an empty body when there is none. */
    String picture(JSONObject p) throws JSONException {
        Passenger passenger = get(p.optString("ClientId"));
        if (passenger == null || passenger.picture == null) {
            return "";
        }
        return wrap(json("Payload", json("Image", passenger.picture)));
    }

    String uploadPicture(JSONObject p) {
        Passenger passenger = get(p.optString("ClientId"));
        String image = p.optString("Image").replaceAll("\\s", "");
        try {
            if (passenger == null || Base64.getDecoder().decode(image).length == 0) {
                return JSONObject.quote("Image not added");
            }
        } catch (IllegalArgumentException e) {
            return JSONObject.quote("Image not added");
        }
        passenger.picture = image;
        return JSONObject.quote("Image Added");
    }

    /** A new push registration for the device's token; the id comes back as a quoted string. */
    String newRegistrationId(String handle) throws JSONException {
        String id = (8000000000L + random.nextInt(1000000000)) + "-" + (registrations.size() + 1);
        registrations.put(id, json("Handle", handle, "Username", "0"));
        return JSONObject.quote(id);
    }

    /** Binds a registration to a passenger (Username = ClientId); Username "0" unbinds it. */
    StandInServer.Reply register(String id, JSONObject body) {
        if (id == null || !registrations.containsKey(id)) {
            return new StandInServer.Reply(404, JSONObject.quote("Unknown registration"));
        }
        registrations.put(id, body);
        return new StandInServer.Reply(200, JSONObject.quote("0".equals(body.optString("Username")) ? "Unregistered" : "Registered"));
    }

    /** Who a push registration is bound to ("0" when unbound), null for an unknown id. */
    String registeredUser(String id) {
        JSONObject registration = registrations.get(id);
        return registration == null ? null : registration.optString("Username");
    }

    private static JSONObject profile(Passenger p) throws JSONException {
        return json("ClientId", p.clientId, "IsMobileVerified", p.verified, "FirstName", p.firstName,
                "LastName", p.lastName, "Email", p.email, "Mobile", p.mobile,
                "AccountName", p.accountName, "AccountId", p.accountId);
    }
}
