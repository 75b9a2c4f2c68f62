/*
 * Drives the account flows end to end under Robolectric and checks what results: the current
 * activity, shown text, toasts, the messages the test server sends out, and the values saved in
 * usercreds preferences. Scripts passed to run name views by id or by label, and $sms or $mail
 * appear where a received code is typed. Helpers build a half-finished account, or start a plain
 * HTTP server whose fixed reply stands in for a broken backend; stopPlain shuts that server down
 * after each test.
 */
package com.galsalin.passengerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.webkit.WebView;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Sign up, sign in, phone verification and forgot password. Codes are random: "00000" and "0000000" never match. */
public class AccountTest extends AppTest {
    /**
     * Set only by serverAnswers; it stays null in tests that never call it, which is why stopPlain
     * checks it.
     */
    private HttpServer plain;

    /**
     * Mode 0 is MODE_PRIVATE; the file name must match the one the app writes, or every read
     * through creds() returns the given default.
     */
    private static SharedPreferences creds() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.galsalin.passengerapp.usercreds", 0);
    }

    /**
     * Throws IndexOutOfBoundsException when nothing has been sent, since size() - 1 is then -1.
     */
    private String lastOutbox() {
        List<String> out = d.server.outbox();
        return out.get(out.size() - 1);
    }

    /**
     * Reads the toast right after the step, so the step passed in must be the one that raises it.
     */
    private void assertToast(String line, String toast) throws Exception {
        run(line);
        assertEquals(toast, d.toast());
    }

    /** Points the app at a server that answers every request with the text, as a failing backend may. */
    private void serverAnswers(String text) throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        plain = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        plain.createContext("/", exchange -> {
            byte[] body = text.getBytes(StandardCharsets.UTF_8);
            // The status is always 200, so HttpPostRequests passes its 2xx check and hands the
            // plain text to the app, which must then cope with a reply that is not JSON.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        plain.start();
        // HttpPostRequests reads this property on every post, so every later backend request in
        // this JVM goes to this server.
        System.setProperty("passengerapp.url", "http://127.0.0.1:" + plain.getAddress().getPort());
    }

    @After
    public void stopPlain() {
        if (plain != null) {
            // A delay of 0 stops the server at once, without waiting for open exchanges.
            plain.stop(0);
        }
    }

    /** A passenger who signed up but left the verification screen, back on the sign-in screen. */
    private void unverifiedAccount(String email, String mobile) throws Exception {
        // Fills in the sign-up form and submits it, then leaves with two backs before any code is
        // entered, so the account exists but its number stays unverified.
        run("wait 3", "menu Sign in", "tap button_loginSignUp", "type editText_registerFirstName Ben",
                "type editText_registerLastName Cole", "type editText_registerEmail " + email,
                "type editText_registerPassword pass1", "type editText_registerPhoneNumber " + mobile,
                "tap checkBox_registerTerms", "tap button_registerSignUp", "back", "back");
        assertEquals("LoginActivity", activity());
    }

    @Test
    public void signUpWithCountryCodeAndTermsThenSmsCodeSignsIn() throws Exception {
        run("wait 3", "menu Sign in", "tap button_loginSignUp", "tap button_registerTerms");
        // The terms page loads from the app's bundled assets.
        assertEquals("file:///android_asset/terms.html", ((WebView) d.find("webView_terms")).getUrl());
        run("tap button_termsClose", "tap linearLayout_countryCode", "tap United Kingdom");
        assertShows("#textView_countryCode \"+44\"");
        ImageView flag = (ImageView) d.find("imageView_countryFlag");
        // Identifies the picked country's flag by the fill colour of its GradientDrawable.
        assertEquals(0xff012169, ((GradientDrawable) flag.getDrawable()).getColor().getDefaultColor());
        run("type editText_registerFirstName Ana", "type editText_registerLastName Lee",
                "type editText_registerEmail ana@example.com", "type editText_registerPassword secret1",
                "type editText_registerPhoneNumber 07700900123", "tap checkBox_registerTerms", "tap button_registerSignUp");
        // The local number is joined to the chosen +44 prefix with its leading 0 dropped, so
        // 07700900123 is sent as +447700900123.
        assertTrue(lastOutbox(), lastOutbox().startsWith("SMS to +447700900123: "));
        run("type editText_verificationCode $sms", "tap button_verifyNumber");
        assertEquals("MainActivity", activity());
        assertShows("Signed in as Ana");
        assertEquals("+447700900123", creds().getString("mobile", null));
        assertEquals("ana@example.com", creds().getString("email", null));
    }

    @Test
    public void aRotationDuringSignUpsVerificationKeepsTheNewAccount() throws Exception {
        run("wait 3", "menu Sign in", "tap button_loginSignUp", "type editText_registerFirstName Ana",
                "type editText_registerLastName Lee", "type editText_registerEmail ana@example.com",
                "type editText_registerPassword secret1", "type editText_registerPhoneNumber 6045550133",
                "tap checkBox_registerTerms", "tap button_registerSignUp", "rotate",
                "type editText_verificationCode $sms", "tap button_verifyNumber");
        assertShows("Signed in as Ana");
    }

    @Test
    public void verifiedAccountSignsInRegistersPushAndReturnsOk() throws Exception {
        run("wait 3");
        signUp("Dee", "dee@example.com", "pass1", "6045550144");
        run("menu Profile", "tap button_profileLogout", "menu Sign in", "type editText_loginEmail dee@example.com",
                "type editText_loginPassword pass1");
        Activity login = d.activity();
        run("tap button_loginSignIn");
        // The sign-in activity is captured before the tap because another activity is current
        // afterwards; the result code is read from the captured one.
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertShows("Signed in as Dee");
        String id = creds().getString("pushNotificationRegistrationId", null);
        // The push registration id saved in preferences must be registered on the server for the
        // same clientId that was saved.
        assertEquals(creds().getString("clientId", null), d.server.pushRegistrationUser(id));
    }

    @Test
    public void unverifiedSignInVerifiesWithAnotherCodeAndAChangedNumber() throws Exception {
        unverifiedAccount("ben@harbourfilm.example", "6045550111"); // an e-mail at an operator account's domain
        run("type editText_loginEmail ben@harbourfilm.example", "type editText_loginPassword pass1", "tap button_loginSignIn");
        assertEquals("VerificationCodeActivity", activity());
        // Three digits are rejected locally with a toast, before any server check.
        run("type editText_verificationCode 123");
        assertToast("tap button_verifyNumber", "Please, enter the 4 digit verification code!");
        // A well-formed but wrong code gets past the local check and shows the inline error, not a
        // toast.
        run("type editText_verificationCode 00000", "tap button_verifyNumber");
        assertShows("#textView_verifyPhoneNumberErrorMessage \"The verification code is incorrect.\"");
        // Counting outbox entries before and after shows that the request sends exactly one new
        // message.
        int sent = d.server.outbox().size();
        run("tap button_verificationRequestAnotherCode");
        assertEquals(sent + 1, d.server.outbox().size());
        run("tap button_verificationChangeMobileNumber");
        // The change screen starts with the stored number in full international form, with +1 in
        // front of the digits typed at sign-up.
        assertShows("#editText_changeMobileNumber \"+16045550111\"");
        run("type editText_changeMobileNumber 12");
        assertToast("tap button_changeMobileNumber", "Please, enter a valid mobile number.");
        run("type editText_changeMobileNumber +16045550222", "tap button_changeMobileNumber");
        assertTrue(lastOutbox(), lastOutbox().startsWith("SMS to +16045550222: "));
        run("type editText_verificationCode $sms", "tap button_verifyNumber");
        assertShows("Signed in as Ben");
        // The verified number replaces the first one in preferences, and this e-mail's account is
        // flagged as an account user.
        assertEquals("+16045550222", creds().getString("mobile", null));
        assertTrue(creds().getBoolean("isAccountUser", false));
    }

    @Test
    public void signInChecksAndWrongPassword() throws Exception {
        unverifiedAccount("eve@example.com", "6045550155");
        // Each toast belongs to one state of the fields, which pins the order of the sign-in
        // checks: both fields empty, then an invalid e-mail without a password, then an invalid
        // e-mail alone, then a missing password, then the server's answer to a wrong password.
        assertToast("tap button_loginSignIn", "Please, enter an email and password.");
        run("type editText_loginEmail eve");
        assertToast("tap button_loginSignIn", "Please, enter a valid email and password.");
        run("type editText_loginPassword pass1");
        assertToast("tap button_loginSignIn", "Please, enter a valid email.");
        // A type step with no text clears the field.
        run("type editText_loginEmail eve@example.com", "type editText_loginPassword");
        assertToast("tap button_loginSignIn", "Please, enter a password.");
        run("type editText_loginPassword wrong");
        assertToast("tap button_loginSignIn", "The e-mail or password is incorrect.");
        assertEquals("LoginActivity", activity());
    }

    @Test
    public void signUpChecksInOrderThenTheServersMessage() throws Exception {
        // The checks run in form order, from first name to terms, and each message shows only once
        // every earlier field passes.
        unverifiedAccount("fay@example.com", "6045550166");
        run("tap button_loginSignUp");
        assertToast("tap button_registerSignUp", "Please, enter your first name.");
        run("type editText_registerFirstName Fay");
        assertToast("tap button_registerSignUp", "Please, enter your last name.");
        run("type editText_registerLastName Ray");
        assertToast("tap button_registerSignUp", "Please, enter an email address.");
        run("type editText_registerEmail fay@");
        assertToast("tap button_registerSignUp", "Please, enter a valid email address.");
        run("type editText_registerEmail fay@example.com");
        assertToast("tap button_registerSignUp", "Please, enter a password.");
        run("type editText_registerPassword pass2");
        assertToast("tap button_registerSignUp", "Please, enter a mobile number.");
        run("type editText_registerPhoneNumber 6045550177");
        assertToast("tap button_registerSignUp", "Please, agree with Terms of Service.");
        // Opening and closing the terms page must not tick the box; the checkbox still reads
        // unchecked.
        run("tap button_registerTerms", "tap button_termsClose");
        assertShows("#checkBox_registerTerms \"I agree to the\" [ ]");
        run("tap checkBox_registerTerms");
        // With every local check passed, the server refuses the e-mail already taken by
        // unverifiedAccount, and the form stays open.
        assertToast("tap button_registerSignUp", "An account with this e-mail already exists.");
        assertEquals("RegisterActivity", activity());
    }

    @Test
    public void aPlainTextReplyToAResetOrASignUpIsAnErrorNotACrash() throws Exception {
        unverifiedAccount("jo@example.com", "6045550122");
        run("tap button_loginForgotPassword", "type editText_forgotPasswordEmail jo@example.com", "tap button_sendResetCode",
                "type editText_resetPasswordCode $mail",
                "type editText_resetPasswordNewPassword pass2");
        // Switched on after the reset code is typed, so only the reset and the later sign-up reach
        // the plain-text server.
        serverAnswers("Service unavailable");
        run("tap button_resetPassword");
        assertShows("\"Could not reset the password.\"");
        run("back", "tap button_loginSignUp", "type editText_registerFirstName Jo", "type editText_registerLastName Kim",
                "type editText_registerEmail kim@example.com", "type editText_registerPassword pass1",
                "type editText_registerPhoneNumber 6045550123", "tap checkBox_registerTerms", "tap button_registerSignUp");
        assertEquals("RegisterActivity", activity());
        // A failed sign-up must also close its progress dialog, or the screen would stay blocked.
        assertFalse(screen().contains("ProgressDialog"));
    }

    @Test
    public void forgotPasswordFromSignInSetsTheNewPassword() throws Exception {
        unverifiedAccount("gus@example.com", "6045550188");
        // The e-mail typed on the sign-in screen carries over to the forgot-password screen.
        run("type editText_loginEmail gus@example.com", "tap button_loginForgotPassword");
        assertShows("#editText_forgotPasswordEmail \"gus@example.com\"");
        run("tap button_sendResetCode");
        assertEquals("ResetPasswordActivity", activity());
        run("type editText_resetPasswordCode $mail", "type editText_resetPasswordNewPassword pass9", "tap button_resetPassword");
        assertEquals("LoginActivity", activity());
        run("type editText_loginPassword pass9", "tap button_loginSignIn");
        // The new password works, but the account is still unverified, so sign-in leads to
        // verification instead of the main screen.
        assertEquals("VerificationCodeActivity", activity());
    }

    @Test
    public void forgotPasswordFromProfileThenTheNewPasswordSignsIn() throws Exception {
        run("wait 3");
        signUp("Hal", "hal@example.com", "pass1", "6045550199");
        run("menu Profile", "menu Edit account", "tap Forgot password");
        assertEquals("ResetPasswordActivity", activity());
        // Opened from the profile, the reset screen is prefilled with the signed-in e-mail.
        assertShows("#editText_resetPasswordEmail \"hal@example.com\"");
        run("type editText_resetPasswordCode $mail", "type editText_resetPasswordNewPassword pass2", "tap button_resetPassword",
                "menu Sign in", "type editText_loginEmail hal@example.com", "type editText_loginPassword pass2",
                "tap button_loginSignIn");
        assertShows("Signed in as Hal");
    }

    @Test
    public void resetChecksWrongCodeAndUnknownEmail() throws Exception {
        unverifiedAccount("ida@example.com", "6045550100");
        run("tap button_loginForgotPassword", "type editText_forgotPasswordEmail nobody@example.com");
        // An unknown e-mail is refused with a toast, and the screen stays open for another try.
        assertToast("tap button_sendResetCode", "No account is registered with this e-mail.");
        run("type editText_forgotPasswordEmail ida@example.com", "tap button_sendResetCode", "tap button_resetPassword");
        assertShows("\"Please, enter the reset code.\"");
        // A five-digit code fails the format check; a seven-digit code passes it, and the still
        // empty new password is flagged next. Only with both fields filled does the server reject
        // the code.
        run("type editText_resetPasswordCode 12345", "tap button_resetPassword");
        assertShows("\"Please, enter a valid reset code.\"");
        run("type editText_resetPasswordCode 0000000", "tap button_resetPassword");
        assertShows("\"Please, enter the new password code.\"");
        run("type editText_resetPasswordNewPassword pass2", "tap button_resetPassword");
        assertShows("\"The reset code is incorrect.\"");
        assertEquals("ResetPasswordActivity", activity());
    }
}
