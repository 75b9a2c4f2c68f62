/*
 * Covers card management in BraintreeActivity, opened from the menu, for a result and from the
 * profile, and the card choice in the booking's card list. Cards are added by driving the card
 * form, with the expiry taken from a month and year picker. The results are read from screen-dump
 * snippets that span neighbouring lines, so they pin the order of fields within a row, and from
 * the static fields in Utils.
 */
package com.galsalin.passengerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import com.galsalin.passengerapp.activities.BraintreeActivity;
import com.galsalin.passengerapp.utils.Utils;
import java.time.Year;
import org.junit.Test;

/** Payment methods (BraintreeActivity) and the booking's card list (CardPaymentFragment). */
public class PaymentTest extends AppTest {
    /**
     * Always three years past the current year, so an entered card is not expired; in a year Y the
     * expiry shows as "12/" followed by Y + 3.
     */
    private final String year = String.valueOf(Year.now().getValue() + 3);

    /** The CardForm as a person fills it: number, month and year from the expiry picker, CVV. */
    private void addCard(String number, String month, String cvv) throws Exception {
        // The expiry field is typed with no text and the picker then gets a second before the
        // month and the year are tapped.
        run("tap button_addNewCard", "type bt_card_form_card_number " + number, "type bt_card_form_expiration", "wait 1",
                "tap " + month, "tap " + year, "type bt_card_form_cvv " + cvv, "tap button_addCard");
    }

    private void signedIn(String email) throws Exception {
        run("wait 3", "gps 49.2827 -123.1207");
        // A password of the same length is used again to sign in later in
        // anAccountUserCanChooseTheAccount.
        signUp("Ann", email, "secret123", "6045551234");
    }

    /** Opened otherwise than from the menu, for a result. */
    private void openForResult() throws Exception {
        Activity main = d.activity();
        // The false extra makes the screen hand a chosen card back as a result; request code 9 is
        // arbitrary.
        main.startActivityForResult(new Intent(main, BraintreeActivity.class).putExtra("isActivityOpenedFromNavigationMenu", false), 9);
        run("wait 0");
    }

    @Test
    public void menuScreenAddsMakesDefaultAndDeletesCards() throws Exception {
        signedIn("ann@example.com");
        run("menu Payment methods");
        addCard("4242424242424242", "12", "123");
        // The first card added becomes the default and shows the Default label after its expiry.
        assertShows("#textView_cardBrand \"Visa\"\n    AppCompatTextView #textView_cardNumber \"**** 4242\"\n"
                + "    AppCompatTextView #textView_cardExpiry \"12/" + year + "\"\n    AppCompatTextView #textView_cardDefault \"Default\"");
        addCard("5555555555554444", "06", "321");
        // The second card's row has a button after its expiry instead of the Default label.
        assertShows("**** 4444\"\n    AppCompatTextView #textView_cardExpiry \"06/" + year + "\"\n    AppCompatButton");
        // Tapping a row makes that card the default, so the label moves from 4242 to 4444.
        run("tap **** 4444");
        assertShows("**** 4242\"\n    AppCompatTextView #textView_cardExpiry \"12/" + year + "\"\n    AppCompatButton");
        assertShows("\"06/" + year + "\"\n    AppCompatTextView #textView_cardDefault \"Default\"");
        // Remove enters the delete state and Delete confirms it; afterwards only 4444 remains,
        // still on the menu screen.
        run("tap Remove", "tap Delete");
        assertFalse(screen().contains("**** 4242"));
        assertShows("**** 4444");
        assertEquals("BraintreeActivity", activity());
    }

    @Test
    public void aRowTapInTheDeleteStateOnlyLeavesIt() throws Exception {
        signedIn("ann@example.com");
        run("menu Payment methods");
        addCard("4242424242424242", "12", "123");
        addCard("5555555555554444", "06", "321");
        run("tap Remove");
        assertShows("#button_deleteCard");
        // A row tap in the delete state leaves the delete buttons but keeps 4242 as the default.
        run("tap **** 4444");
        assertFalse(screen().contains("#button_deleteCard"));
        assertShows("\"12/" + year + "\"\n    AppCompatTextView #textView_cardDefault \"Default\"");
    }

    @Test
    public void invalidDetailsOrAFailedTokenAddNoCard() throws Exception {
        signedIn("ann@example.com");
        run("menu Payment methods");
        // The number differs from the valid one only in its last digit, and the form rejects it
        // with a toast.
        addCard("4242424242424241", "12", "123");
        assertEquals("Please, insert correct card details...", d.toast());
        run("tap button_cancelAddCard");
        // The token URL points at an unreachable local port, so the token request fails.
        System.setProperty("passengerapp.stripe.url", "http://127.0.0.1:1"); // the token API cannot be reached
        addCard("4242424242424242", "12", "123");
        assertTrue(d.toast(), d.toast().startsWith("Error: "));
        // The dump starting with the activity name shows that no progress dialog was left on top
        // after the failure.
        assertTrue(screen().startsWith("  BraintreeActivity\n")); // no progress dialog left
        assertFalse(screen().contains("#textView_cardBrand"));
    }

    @Test
    public void openedForAResultItReturnsTheNewDefaultCard() throws Exception {
        signedIn("ann@example.com");
        openForResult();
        addCard("4242424242424242", "12", "123");
        assertEquals("MainActivity", activity());
        // Returning the result stores the chosen card and method in the static fields in Utils.
        assertEquals("4242", Utils.defaultPaymentCard.getCardNumberLast4());
        assertEquals("Stripe", Utils.defaultPaymentMethod);
    }

    @Test
    public void profilePaymentSettingsOpensTheCardsAndAnAddedCardReturnsToTheProfile() throws Exception {
        signedIn("ann@example.com");
        run("menu Profile", "tap button_profilePaymentSettings");
        assertEquals("BraintreeActivity", activity());
        addCard("4242424242424242", "12", "123");
        assertEquals("ProfileActivity", activity());
    }

    @Test
    public void anAccountUserCanChooseTheAccount() throws Exception {
        // The domain of this e-mail is what makes the account available.
        signedIn("bo@harbourfilm.example"); // an e-mail at an operator account's domain
        run("menu Profile", "tap button_profileLogout", "menu Sign in", "type editText_loginEmail bo@harbourfilm.example",
                "type editText_loginPassword secret123", "tap button_loginSignIn"); // sign-in marks the account user
        openForResult();
        // An account user gets an Account row before the add-card button.
        assertShows("#textView_cardBrand \"Account\"\n    AppCompatButton #button_addNewCard");
        run("tap Account");
        assertEquals("MainActivity", activity());
        assertEquals("Account", Utils.defaultPaymentMethod);
    }

    @Test
    public void bookingPaysWithTheCardChosenInTheList() throws Exception {
        signedIn("ann@example.com");
        run("tap button_getPrice", "tap button_book");
        // With no saved cards the list opens empty with a toast, and selecting with nothing chosen
        // only warns.
        assertEquals("No cards available yet.", d.toast());
        run("tap button_selectCard");
        assertEquals("Please, select a payment method...", d.toast());
        addCard("4242424242424242", "12", "123");
        assertShows("#textView_cardNumber \"**** 4242\"");
        run("tap **** 4242", "tap button_selectCard");
        assertEquals("OrderActivity", activity());
        // A card payment shows as "Card" on the order screen.
        assertShows("#textView_paymentType \"Card\"");
    }
}
