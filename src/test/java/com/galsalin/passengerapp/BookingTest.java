/*
 * Drives the booking screen end to end through Device command lines: the pickup comes from a "gps"
 * fix and the drop-off from the address search. It covers vehicle and payment-model quotes,
 * sign-up when booking while signed out, and paying with a card added through NEW_CARD until
 * OrderActivity opens. It also covers reopening and rebooking past orders from My orders. Each
 * test starts on the splash screen, so most begin with "wait 3" to reach MainActivity. Order ids
 * come from the server in booking order, so the first order a test books is 5001 and the second is
 * 5002.
 */
package com.galsalin.passengerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;
import com.google.android.gms.maps.model.Marker;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** Booking a ride and my orders on the booking screen (MainActivity). */
public class BookingTest extends AppTest {

    /**
     * Shared by several tests and spread into run as varargs. The "back" comes between the expiry
     * and the CVV, and the steps stop once the card is added, so callers still have to pick the
     * card, for example with payWithTheCard.
     */
    private static final String[] NEW_CARD = {"tap button_addNewCard", "type bt_card_form_card_number 4242424242424242",
            "type bt_card_form_expiration 1235", "back", "type bt_card_form_cvv 123", "tap button_addCard"};

    /** Picks the drop-off found for the text (its first result). */
    private void dropoff(String text) throws Exception {
        // The order matters: textView_address only exists after button_searchDropoff has listed
        // results.
        run("type editText_dropoffSearch " + text, "tap button_searchDropoff", "tap textView_address");
    }

    /**
     * A card row must be tapped before button_selectCard; with nothing selected the app only
     * toasts "Please, select a payment method...".
     */
    private void payWithTheCard() throws Exception {
        run("tap textView_cardNumber", "tap button_selectCard");
        // Failing here, rather than in a later screen assertion, points straight at the payment
        // step.
        assertEquals("OrderActivity", activity());
    }

    @Test
    public void bookARideSignedOutSignsInFirstThenPaysByCard() throws Exception {
        // "wait 3" leaves the splash screen, and the fix then sets the pickup on the map.
        run("wait 3", "gps 49.2827 -123.1207");
        assertShows("menu: Sign in | Share");
        // A TreeMap sorts the titles, so the map's toString always lists Car, Coach, MPV, Pickup
        // whatever order the markers were added in.
        Map<String, String> icons = new TreeMap<>();
        for (Marker m : d.map().getMarkers()) {
            icons.put(m.getTitle(), d.activity().getResources().getResourceEntryName(m.getIcon().getResourceId()));
        }
        assertEquals("{Car=car_group, Coach=van_group, MPV=mpv_group, Pickup=pickup_pin}", icons.toString());
        dropoff("science");
        assertShows("#textView_dropoffAddress \"1455 Quebec St, Vancouver, BC V6A 3Z7, Canada\"");
        assertShows("#textView_dropoffPostCode \"V6A 3Z7\"");
        assertShows("map marker \"Drop-off\" 49.27340,-123.10380");
        // 3.50 + 1.95 × 2.26 = 7.907, which is shown rounded to the cent as $7.91.
        run("tap button_getPrice");
        // Car: 3.50 + 1.95 a km over the 2.26 km route
        assertShows("#textView_price \"$7.91\"");
        run("tap button_book");
        // A signed-out user who books is sent to LoginActivity instead of the card list.
        assertEquals("LoginActivity", activity());
        // This is signUp without its first "menu Sign in" step, because booking has already opened
        // the login screen.
        run("tap button_loginSignUp", "type editText_registerFirstName Ann", "type editText_registerLastName Lee",
                "type editText_registerEmail ann@example.com", "type editText_registerPassword secret12",
                "type editText_registerPhoneNumber 6045550199", "tap checkBox_registerTerms",
                "tap button_registerSignUp", "type editText_verificationCode $sms", "tap button_verifyNumber");
        // After verification the app goes straight on to the card choice for the pending booking,
        // not back to the booking screen.
        assertShows("\"Choose a card to pay with\"");
        run(NEW_CARD);
        payWithTheCard();
        assertShows("#textView_orderStatus \"NotAllocated\"");
        assertShows("#textView_dropoffLocationAddress \"1455 Quebec St, Vancouver, BC V6A 3Z7, Canada\"");
        // Back from the order returns to the booking screen, whose header and menu now reflect the
        // signed-in state.
        run("back");
        assertShows("Signed in as Ann");
        assertShows("menu: Profile | Payment methods | My orders | Share");
    }

    @Test
    public void aCardChosenAfterARotationGoesToTheBookingScreenOnShow() throws Exception {
        run("wait 3", "gps 49.2827 -123.1207");
        signUp("Cy", "cy@example.com", "secret12", "6045550177");
        run("tap button_getPrice", "tap button_book");
        run(NEW_CARD);
        // The rotation recreates MainActivity between adding the card and choosing it, so the
        // chosen card reaches a screen that never asked for a price.
        run("rotate", "tap textView_cardNumber", "tap button_selectCard");
        // the recreated screen has no quote: it says so, and nothing is booked behind it
        assertEquals("This quote is no longer valid, please ask for a new price.", d.toast());
        assertEquals("MainActivity", activity());
        // A fresh quote on the recreated screen makes booking work again with the same saved card.
        run("tap button_getPrice", "tap button_book");
        payWithTheCard();
    }

    @Test
    public void myOrdersOpensAnOrderWhoseRebookSetsPickupAndDropoff() throws Exception {
        // The first pickup is at the hospital; 5001 is booked from here without a drop-off.
        run("wait 3", "gps 49.2613 -123.1227");
        signUp("Bob", "bob@example.com", "secret12", "6045550188");
        run("menu My orders");
        // An empty history gives a toast instead of opening a list.
        assertEquals("No orders yet.", d.toast());
        // 5001 from the hospital without a drop-off, 5002 from the gallery to Science World; both done and rated
        run("tap button_getPrice", "tap button_book");
        run(NEW_CARD);
        payWithTheCard();
        // "wait 60" lets 5001 finish so the rating bar appears. The fix then moves the pickup to
        // the gallery for 5002.
        run("wait 60", "type ratingBar_orderRating 4", "tap button_submitRating", "gps 49.2827 -123.1207");
        dropoff("science");
        run("tap button_getPrice", "tap button_book");
        payWithTheCard();
        // The final fix moves the phone away from both pickups, so the pickup addresses checked
        // after Rebook can only come from the orders themselves.
        run("wait 90", "type ratingBar_orderRating 5", "tap button_submitRating", "gps 49.2711 -123.1347");
        openFromMyOrders("5001");
        assertShows("\"You Rated\"");
        run("tap Rebook");
        assertShows("#textView_pickupAddress \"899 W 12th Ave, Vancouver, BC V5Z 1M9, Canada\"");
        // Rebooking an order that had no drop-off clears the drop-off field and removes its
        // marker.
        assertShows("#textView_dropoffAddress \"\"");
        assertFalse(screen().contains("map marker \"Drop-off\""));
        openFromMyOrders("5002");
        assertShows("\"You Rated\"");
        run("tap Rebook");
        assertShows("#textView_pickupAddress \"750 Hornby St, Vancouver, BC V6Z 2H7, Canada\"");
        assertShows("map marker \"Pickup\" 49.28270,-123.12070");
        assertShows("#textView_dropoffAddress \"1455 Quebec St, Vancouver, BC V6A 3Z7, Canada\"");
        assertShows("map marker \"Drop-off\" 49.27340,-123.10380");
        run("tap button_getPrice");
        // Same pickup and drop-off as the first test, so the same route and the same $7.91.
        assertShows("#textView_price \"$7.91\"");
    }

    @Test
    public void thePaymentModelFollowsTheChoiceAndGivesThePrice() throws Exception {
        run("wait 3", "gps 49.2827 -123.1207");
        assertEquals("[Car, MPV, Coach]", spinnerItems("spinner_vehicleType"));
        run("tap button_getPrice");
        // no drop-off: Meter, the base fare
        assertEquals("Meter", model());
        assertShows("#textView_price \"$3.50\"");
        dropoff("science");
        assertEquals("Fixed", model());
        // Choosing a drop-off clears the earlier quote, so no stale price is shown.
        assertShows("#textView_price \"\"");
        run("tap button_getPrice");
        assertShows("#textView_price \"$7.91\"");
        run("tap Coach", "tap button_getPrice");
        // 12.00 + 3.90 a km
        assertShows("#textView_price \"$20.81\"");
        run("tap checkBox_timely", "tap 2 hours", "tap button_getPrice");
        // Timely: 120 min at 1.80
        assertEquals("Timely", model());
        // The route length plays no part here: 120 × 1.80 = 216.00.
        assertShows("#textView_price \"$216.00\"");
    }

    @Test
    public void noDriversNearbyGivesTheServersMessageButALaterPickupIsBooked() throws Exception {
        // A position with no Car nearby, so no Car marker is drawn.
        run("wait 3", "gps 49.1947 -123.1789");
        assertFalse(screen().contains("map marker \"Car\""));
        run("type editText_dropoffSearch nowhere street", "tap button_searchDropoff");
        assertEquals("Sorry, no address found", d.toast());
        run("tap button_getPrice");
        assertEquals("Sorry, no Car is available near your pickup location at the moment.", d.toast());
        // After the no-car reply the Book button stays disabled.
        assertFalse(d.find("button_book").isEnabled());
        signUp("Cy", "cy@example.com", "secret12", "6045550177");
        // A later pickup is quoted even without a nearby car. With no drop-off it is the $3.50
        // base fare.
        run("tap In 30 min", "tap button_getPrice");
        assertShows("#textView_price \"$3.50\"");
        run("tap button_book");
        run(NEW_CARD);
        payWithTheCard();
        assertShows("#textView_orderStatus \"Later\"");
        // An order with no drop-off shows "As directed" as its destination.
        assertShows("#textView_dropoffLocationAddress \"As directed\"");
    }

    @Test
    public void theMenuFollowsTheSignedInStateAndOpensPaymentMethods() throws Exception {
        // No gps line is needed: sign-up and the menu do not depend on the position.
        run("wait 3");
        signUp("Di", "di@example.com", "secret12", "6045550166");
        assertShows("menu: Profile | Payment methods | My orders | Share");
        run("menu Payment methods");
        assertEquals("BraintreeActivity", activity());
        // This extra tells BraintreeActivity it was opened from the menu and not for a result.
        assertTrue(d.activity().getIntent().getBooleanExtra("isActivityOpenedFromNavigationMenu", false));
        // "menu up" returns to the booking screen before Profile is opened; logging out then lands
        // on MainActivity signed out.
        run("menu up", "menu Profile", "tap button_profileLogout");
        assertEquals("MainActivity", activity());
        assertShows("Not signed in");
        assertShows("menu: Sign in | Share");
    }

    private String model() {
        // Called by name through ReflectionHelpers, so renaming getPaymentModel in MainActivity
        // breaks these tests only when they run.
        return ReflectionHelpers.callInstanceMethod(d.activity(), "getPaymentModel");
    }

    /**
     * Lists the adapter's items in adapter order, formatted like "[Car, MPV, Coach]".
     */
    private String spinnerItems(String id) {
        Spinner s = (Spinner) d.find(id);
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < s.getAdapter().getCount(); i++) {
            items.add(s.getAdapter().getItem(i));
        }
        return items.toString();
    }
}
