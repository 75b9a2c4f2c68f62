package com.galsalin.passengerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;
import device.Device;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each test starts the app on the phone (the device runner) with a fresh stand-in server and drives it as a
 * person does, line by line.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected final Device d = new Device();

    @Before
    public void boot() throws Exception {
        d.boot();
    }

    @After
    public void close() {
        d.close();
    }

    protected void run(String... lines) throws Exception {
        for (String line : lines) {
            d.exec(line);
        }
    }

    /**
     * From the booking screen: signs up a new passenger through the app, SMS code included, and comes back
     * signed in.
     */
    protected void signUp(String firstName, String email, String password, String mobile) throws Exception {
        run("menu Sign in", "tap button_loginSignUp",
                "type editText_registerFirstName " + firstName, "type editText_registerLastName Lee",
                "type editText_registerEmail " + email, "type editText_registerPassword " + password,
                "type editText_registerPhoneNumber " + mobile, "tap checkBox_registerTerms",
                "tap button_registerSignUp", "type editText_verificationCode $sms", "tap button_verifyNumber");
    }

    /** From the booking screen, opens the order from My orders (its row starts "Order ID ·"). */
    protected void openFromMyOrders(String orderId) throws Exception {
        run("menu My orders");
        ViewGroup rows = (ViewGroup) d.find("text1").getParent();
        for (int i = 0; i < rows.getChildCount(); i++) {
            String row = ((TextView) rows.getChildAt(i)).getText().toString();
            if (row.startsWith("Order " + orderId + " ")) {
                run("tap " + row);
            }
        }
        assertEquals("OrderActivity", activity());
    }

    protected String screen() {
        return d.screen();
    }

    protected void assertShows(String text) {
        assertTrue("not on screen: " + text + "\n" + d.screen(), d.screen().contains(text));
    }

    protected String activity() {
        return d.activity() == null ? null : d.activity().getClass().getSimpleName();
    }
}
