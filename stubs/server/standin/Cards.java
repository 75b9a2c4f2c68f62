// Stand-in for Stripe's token API (POST /v1/tokens) and for the operator backend's card store
// (/stripe/listCards, addCard, makeCardDefault, deletecards).
package standin;

import java.time.YearMonth;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static standin.StandInServer.json;
import static standin.StandInServer.wrap;

/**
 * Turns card details into single-use tokens (Luhn and expiry checked) and keeps each client's
 * cards: the first card added is the default, a card is expired after its expiry month.
 */
class Cards {

    /** One card as Stripe describes it. */
    static class Card {
        String id, brand, last4;
        int expMonth, expYear;
        boolean isDefault;

        boolean isExpired() {
            return YearMonth.of(expYear, expMonth).isBefore(YearMonth.now());
        }
    }

    private final Passengers passengers;
    private final Map<String, Card> tokens = new HashMap<>();
    private final Map<String, List<Card>> byClient = new HashMap<>();
    private int nextId = 1;

    Cards(Passengers passengers) {
        this.passengers = passengers;
    }

    /** Stripe's POST /v1/tokens with card[number], card[exp_month], card[exp_year], card[cvc]. */
    StandInServer.Reply token(Map<String, String> form) throws JSONException {
        // Only the form fields are read, so no publishable key is checked here, unlike Stripe's
        // API, which answers 401 to a request without a valid key.
        String number = form.getOrDefault("card[number]", "").replaceAll("[ -]", "");
        int month, year;
        try {
            month = Integer.parseInt(form.getOrDefault("card[exp_month]", "").trim());
            year = Integer.parseInt(form.getOrDefault("card[exp_year]", "").trim());
        } catch (NumberFormatException e) {
            return cardError("Your card's expiration date is invalid.");
        }
        year = year < 100 ? 2000 + year : year;
        if (!number.matches("[0-9]{12,19}") || !luhn(number)) {
            return cardError("Your card number is incorrect.");
        }
        if (month < 1 || month > 12) {
            return cardError("Your card's expiration month is invalid.");
        }
        if (!form.getOrDefault("card[cvc]", "").trim().matches("[0-9]{3,4}")) {
            return cardError("Your card's security code is invalid.");
        }
        Card card = new Card();
        card.id = "card_" + String.format("%06d", nextId);
        card.brand = brand(number);
        card.last4 = number.substring(number.length() - 4);
        card.expMonth = month;
        card.expYear = year;
        if (card.isExpired()) {
            return cardError("Your card has expired.");
        }
        // Token and card ids here are tok_ or card_ plus a six-digit counter, so they run in
        // sequence, unlike Stripe, whose ids are random strings.
        String id = "tok_" + String.format("%06d", nextId++);
        tokens.put(id, card);
        JSONObject details = json("id", card.id, "brand", card.brand, "last4", card.last4,
                "exp_month", card.expMonth, "exp_year", card.expYear);
        // The token holds only id, object and a short card object, while Stripe's token object
        // also carries fields such as created, livemode and used.
        return new StandInServer.Reply(200, json("id", id, "object", "token", "card", details).toString());
    }

    String list(JSONObject p) throws JSONException {
        return wrap(json("Payload", json("CardArray", cardArray(p.optString("ClientId")))));
    }

    String add(JSONObject p) throws JSONException {
        String clientId = p.optString("ClientId");
        Card card = tokens.remove(p.optString("CardToken"));
        if (passengers.get(clientId) == null || card == null) {
            return wrap(json("Payload", json("isPaymentMethodAdded", false, "CardArray", cardArray(clientId),
                    "Message", "This card could not be added, please try again.")));
        }
        List<Card> cards = cards(clientId);
        card.isDefault = cards.isEmpty();
        cards.add(card);
        return wrap(json("Payload", json("isPaymentMethodAdded", true, "CardArray", cardArray(clientId))));
    }

    String makeDefault(JSONObject p) throws JSONException {
        String clientId = p.optString("ClientId");
        Card card = find(clientId, p.optString("CardToken"));
        if (card == null) {
            return wrap(json("Payload", json("isPaymentMethodMadeDefault", false, "CardArray", cardArray(clientId),
                    "Message", "This card was not found.")));
        }
        for (Card c : cards(clientId)) {
            c.isDefault = c == card;
        }
        return wrap(json("Payload", json("isPaymentMethodMadeDefault", true, "CardArray", cardArray(clientId))));
    }

    String delete(JSONObject p) throws JSONException {
        String clientId = p.optString("ClientId");
        Card card = find(clientId, p.optString("CardToken"));
        if (card == null) {
            return wrap(json("Payload", json("isPaymentMethodDeleted", false, "CardArray", cardArray(clientId),
                    "Message", "This card was not found.")));
        }
        List<Card> cards = cards(clientId);
        cards.remove(card);
        if (card.isDefault && !cards.isEmpty()) {
            cards.get(0).isDefault = true;
        }
        return wrap(json("Payload", json("isPaymentMethodDeleted", true, "CardArray", cardArray(clientId))));
    }

    Card find(String clientId, String cardId) {
        for (Card c : cards(clientId)) {
            if (c.id.equals(cardId)) {
                return c;
            }
        }
        return null;
    }

    private List<Card> cards(String clientId) {
        List<Card> cards = byClient.get(clientId);
        if (cards == null) {
            cards = new ArrayList<>();
            byClient.put(clientId, cards);
        }
        return cards;
    }

    private JSONArray cardArray(String clientId) throws JSONException {
        JSONArray array = new JSONArray();
        for (Card c : cards(clientId)) {
            array.put(json("id", c.id, "brand", c.brand, "last4", c.last4, "exp_month", c.expMonth,
                    "exp_year", c.expYear, "IsDefault", c.isDefault, "IsExpired", c.isExpired()));
        }
        return array;
    }

    private static StandInServer.Reply cardError(String message) throws JSONException {
        return new StandInServer.Reply(402, json("error", json("type", "card_error", "message", message)).toString());
    }

    private static boolean luhn(String number) {
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    private static String brand(String number) {
        if (number.startsWith("34") || number.startsWith("37")) return "American Express";
        if (number.startsWith("35")) return "JCB";
        if (number.startsWith("30") || number.startsWith("36") || number.startsWith("38")) return "Diners Club";
        if (number.startsWith("4")) return "Visa";
        if (number.startsWith("5") || number.startsWith("2")) return "MasterCard";
        if (number.startsWith("6")) return "Discover";
        return "Unknown";
    }
}
