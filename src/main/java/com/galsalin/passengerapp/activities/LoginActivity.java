/*
 * Sign-in screen that checks the typed email and password, then runs a chain of background
 * services whose replies come back through ResultReceiver inner classes. A login reply either
 * saves the profile to the "usercreds" shared preferences at once or, when the mobile is
 * unverified, has a code sent and opens VerificationCodeActivity for a result. After a direct
 * login, a successful verification or a successful registration, the activity reads the FCM token,
 * asks a service for a registration id, registers for push notifications and finishes with
 * RESULT_OK. The steps share state through the clientId, FCM_token, registrationId and dlg fields
 * and through Utils' static setters and getters.
 */
package com.galsalin.passengerapp.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.galsalin.passengerapp.R;
import com.galsalin.passengerapp.fragments.ResetPasswordFragment;
import com.galsalin.passengerapp.services.GetNewRegistrationIDService;
import com.galsalin.passengerapp.services.LoginService;
import com.galsalin.passengerapp.services.RegisterPushNotificationClient;
import com.galsalin.passengerapp.services.SendPhoneVerificationCodeService;
import com.galsalin.passengerapp.utils.Constants;
import com.galsalin.passengerapp.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {

    /**
     * One receiver per service step, created once in onCreate and handed to each service intent;
     * each one's onReceiveResult starts the next step of the chain.
     */
    LoginResultReceiver loginResultReceiver;
    SendPhoneVerificationCodeResultReceiver sendPhoneVerificationCodeResultReceiver;
    GetNewRegistrationIDResultReceiver getNewRegistrationIDResultReceiver;
    RegisterPushNotificationClientResultReceiver registerPushNotificationClientResultReceiver;

    private EditText editText_loginEmail, editText_loginPassword;
    Button button_loginSignIn, button_loginForgotPassword, button_loginSignUp;
    RelativeLayout relativeLayout_login;

    /**
     * Holds the ClientId from the login payload until verification succeeds; only then is it
     * copied into Utils in onActivityResult.
     */
    String clientId;
    /**
     * FCM_token is set in getNewRegistrationID and resent in registerPushNotificationClient;
     * registrationId is filled by GetNewRegistrationIDResultReceiver just before that call.
     */
    String FCM_token, registrationId;
    /**
     * Created anew for each valid sign-in attempt and null before the first, which is why every
     * dismiss is guarded by a null check.
     */
    private ProgressDialog dlg;

    /**
     * Request codes that let onActivityResult tell the registration screen's result from the
     * verification screen's.
     */
    private final int REGISTER_ACTIVITY_CODE = 77;
    private final int VERIFICATION_CODE_ACTIVITY_CODE = 7;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // The client id waits here while the verification screen is open, so it survives recreation
        if (savedInstanceState != null) {
            clientId = savedInstanceState.getString("clientId");
        }

        // Each Handler is bound to the looper of the thread running onCreate, the main thread, so
        // onReceiveResult runs there and may show Toasts and touch the dialog.
        loginResultReceiver = new LoginResultReceiver(new Handler());
        sendPhoneVerificationCodeResultReceiver = new SendPhoneVerificationCodeResultReceiver(new Handler());
        getNewRegistrationIDResultReceiver = new GetNewRegistrationIDResultReceiver(new Handler());
        registerPushNotificationClientResultReceiver = new RegisterPushNotificationClientResultReceiver(new Handler());

        relativeLayout_login = findViewById(R.id.relativeLayout_login);

        button_loginSignUp = findViewById(R.id.button_loginSignUp);
        button_loginSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
                startActivityForResult(intent, REGISTER_ACTIVITY_CODE);
            }
        });

        editText_loginEmail = findViewById(R.id.editText_loginEmail);
        editText_loginPassword = findViewById(R.id.editText_loginPassword);

        button_loginSignIn = findViewById(R.id.button_loginSignIn);
        button_loginSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds one message from both checks: empty email and empty password gives
                // "Please, enter an email and password.", a bad email with a password gives
                // "Please, enter a valid email.", a valid email with no password gives "Please,
                // enter a password."
                StringBuilder message = new StringBuilder("Please, ");
                boolean is_form_valid = true;
                if (isEmpty(editText_loginEmail)) {
                    is_form_valid = false;
                    message.append("enter an email");
                } else if (!Utils.isValidEmail(editText_loginEmail.getText().toString())) {
                    is_form_valid = false;
                    message.append("enter a valid email");
                }
                // The password is checked after the email so the connective depends on whether an
                // email problem was already appended.
                if (isEmpty(editText_loginPassword)) {
                    if (!is_form_valid) {
                        message.append(" and password");
                    } else {
                        message.append("enter a password");
                    }
                    is_form_valid = false;
                }
                message.append(".");
                if (is_form_valid) {
                    // The dialog stays open across the whole service chain and is closed only on
                    // an error or by the final push-registration reply.
                    dlg = new ProgressDialog(LoginActivity.this);
                    dlg.setTitle("Please wait.");
                    dlg.setMessage("Logging in...");
                    dlg.show();
                    Intent intent = new Intent(LoginActivity.this, LoginService.class);
                    // Each service reports back through this ResultReceiver under the
                    // Constants.RECEIVER extra.
                    intent.putExtra(Constants.RECEIVER, loginResultReceiver);
                    intent.putExtra("email", editText_loginEmail.getText().toString());
                    intent.putExtra("password", editText_loginPassword.getText().toString());
                    startService(intent);
                } else {
                    Toast.makeText(LoginActivity.this, message.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        });
        button_loginForgotPassword = findViewById(R.id.button_loginForgotPassword);
        button_loginForgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is given the email typed so far.
                ResetPasswordFragment resetPasswordFragment = ResetPasswordFragment.newInstance(LoginActivity.this,
                        editText_loginEmail.getText().toString());
                resetPasswordFragment.show(getFragmentManager(), "forgotPassword");
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored even when null, which happens when no login reply has arrived yet.
        outState.putString("clientId", clientId);
    }

    /**
     * Text made only of spaces counts as empty because it is trimmed first.
     */
    private boolean isEmpty(EditText editText) {
        return editText.getText().toString().trim().length() <= 0;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any non-OK result is ignored; an OK from either screen leads on to getNewRegistrationID
        // below.
        if (resultCode == Activity.RESULT_OK) {
            // Nothing is saved for a finished registration; it goes straight on to the token step.
            if (requestCode == REGISTER_ACTIVITY_CODE) {

            } else if (requestCode == VERIFICATION_CODE_ACTIVITY_CODE) {
                // Writes the same keys as the already-verified path in LoginResultReceiver, using
                // the profile Utils received from the login payload; isAccountUser is true only
                // when account name and account id are both non-null and non-empty.
                Utils.setClientId(clientId);
                SharedPreferences.Editor editor = getSharedPreferences("com.galsalin.passengerapp.usercreds", MODE_PRIVATE).edit();
                editor.putString("clientId", Utils.getClientId());
                editor.putString("firstName", Utils.getFirstName());
                editor.putString("lastName", Utils.getLastName());
                editor.putString("email", Utils.getEmail());
                editor.putString("mobile", Utils.getMobile());
                editor.putString("accountName", Utils.getAccountName());
                editor.putString("accountId", Utils.getAccountId());
                editor.putBoolean("isAccountUser", Utils.getAccountName() != null && !Utils.getAccountName().equals("") &&
                        Utils.getAccountId() != null && !Utils.getAccountId().equals(""));
                editor.apply();
            }
            getNewRegistrationID();
        }
    }

    private void getNewRegistrationID() {
        // The token goes to the preferences, Utils and the FCM_token field before the service is
        // asked for a registration id for it.
        FCM_token = FirebaseInstanceId.getInstance().getToken();
        SharedPreferences.Editor editor = getSharedPreferences("com.galsalin.passengerapp.usercreds", MODE_PRIVATE).edit();
        editor.putString("FCM_token", FCM_token);
        editor.apply();
        Utils.setFCM_token(FCM_token);
        Intent intent = new Intent(this, GetNewRegistrationIDService.class);
        intent.putExtra(Constants.RECEIVER, getNewRegistrationIDResultReceiver);
        intent.putExtra("token", FCM_token);
        startService(intent);
    }

    /**
     * Called only after GetNewRegistrationIDResultReceiver has set registrationId; the client id
     * from Utils is sent as the username.
     */
    private void registerPushNotificationClient() {
        SharedPreferences.Editor editor = getSharedPreferences("com.galsalin.passengerapp.usercreds", MODE_PRIVATE).edit();
        editor.putString("pushNotificationRegistrationId", registrationId);
        editor.apply();
        Utils.setPushNotificationRegistrationId(registrationId);
        Intent intent = new Intent(this, RegisterPushNotificationClient.class);
        intent.putExtra(Constants.RECEIVER, registerPushNotificationClientResultReceiver);
        intent.putExtra("token", FCM_token);
        intent.putExtra("registrationId", registrationId);
        intent.putExtra("username", Utils.getClientId());
        startService(intent);
    }

    /**
     * Handles the reply to the code-sending request and, on success, opens the verification
     * screen.
     */
    class SendPhoneVerificationCodeResultReceiver extends ResultReceiver {

        public SendPhoneVerificationCodeResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            try {
                // The reply is a JSON text wrapped as a quoted string: the first quote, the last
                // quote and every backslash are removed, so "{\"Message\":\"Code is sent\"}" in
                // quotes becomes {"Message":"Code is sent"}. An empty result is skipped.
                String resultString = resultData.getString("result");
                if (!resultString.equals("")) {
                    resultString = resultString.replaceFirst("\"", "");
                    int index = resultString.lastIndexOf("\"");
                    StringBuilder replacedResult = new StringBuilder(resultString);
                    if (index >= 0) replacedResult.replace(index, index + 1, "");
                    String finalResult = replacedResult.toString().replace("\\", "");

                    JSONObject jsonObject = new JSONObject(finalResult);
                    String message = jsonObject.getString("Message");
                    // Only a Message containing "is sent" counts as success; anything else returns
                    // without further action.
                    if (!message.contains("is sent")) {
                        return;
                    }

                    // The verification outcome returns to onActivityResult under
                    // VERIFICATION_CODE_ACTIVITY_CODE, where clientId is finally stored.
                    Intent intent = new Intent(LoginActivity.this, VerificationCodeActivity.class);
                    intent.putExtra("clientId", clientId);
                    startActivityForResult(intent, VERIFICATION_CODE_ACTIVITY_CODE);
                }
            } catch (JSONException jsonExc) {
                jsonExc.printStackTrace();
                if (dlg != null) {
                    dlg.dismiss();
                }
                Toast.makeText(LoginActivity.this, "Could not send the verification code.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Last step of the chain: its result code and data are not read, so any reply closes the
     * dialog and finishes the activity with RESULT_OK.
     */
    class RegisterPushNotificationClientResultReceiver extends ResultReceiver {

        public RegisterPushNotificationClientResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            if (dlg != null) {
                dlg.dismiss();
            }
            setResult(RESULT_OK, null);
            finish();
        }
    }


    // stores the registration id returned by the server and registers the device for push notifications
    class GetNewRegistrationIDResultReceiver extends ResultReceiver {

        public GetNewRegistrationIDResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Unwrapped the same way as the other replies, and the whole text becomes the
            // registration id, so a quoted "abc" gives abc. An empty result stops the chain here.
            String resultString = resultData.getString("result");
            if (!resultString.equals("")) {
                resultString = resultString.replaceFirst("\"", "");
                int index = resultString.lastIndexOf("\"");
                StringBuilder replacedResult = new StringBuilder(resultString);
                if (index >= 0) replacedResult.replace(index, index + 1, "");
                String finalResult = replacedResult.toString().replace("\\", "");
                registrationId = finalResult;
                registerPushNotificationClient();
            }
        }
    }

    /**
     * Handles the login service reply: a Payload means the credentials were accepted, no Payload
     * means the server's Message is shown.
     */
    class LoginResultReceiver extends ResultReceiver {

        public LoginResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            try {
                String resultString = resultData.getString("result");
                if (!resultString.equals("")) {
                    resultString = resultString.replaceFirst("\"", "");
                    int index = resultString.lastIndexOf("\"");
                    StringBuilder replacedResult = new StringBuilder(resultString);
                    if (index >= 0) replacedResult.replace(index, index + 1, "");
                    String finalResult = replacedResult.toString().replace("\\", "");

                    // A missing Payload key is caught by the inner try and leaves payload null,
                    // which selects the error branch below instead of the outer catch.
                    JSONObject jsonObject = new JSONObject(finalResult);
                    JSONObject payload = null;
                    try {
                        payload = jsonObject.getJSONObject("Payload");
                    } catch (JSONException jsonExc) {
                    }
                    if (payload != null) {

                        // Kept in the field rather than in Utils so the verification screen and
                        // onActivityResult can use it later, and it survives recreation through
                        // onSaveInstanceState.
                        clientId = payload.getString("ClientId");
                        boolean isMobileVerified = payload.getBoolean("IsMobileVerified");

                        // The profile goes into Utils before branching so both the direct path and
                        // the later verification path persist the same values.
                        Utils.setFirstName(payload.getString("FirstName"));
                        Utils.setLastName(payload.getString("LastName"));
                        Utils.setEmail(payload.getString("Email"));
                        Utils.setMobile(payload.getString("Mobile"));
                        Utils.setAccountName(payload.getString("AccountName"));
                        Utils.setAccountId(payload.getString("AccountId"));


                        // will send text, start verification code activity, login user after verification code success
                        if (!isMobileVerified) {
                            // The reply reaches SendPhoneVerificationCodeResultReceiver, and the
                            // dialog stays open meanwhile.
                            Intent intent = new Intent(LoginActivity.this, SendPhoneVerificationCodeService.class);
                            intent.putExtra(Constants.RECEIVER, sendPhoneVerificationCodeResultReceiver);
                            intent.putExtra("clientId", payload.getString("ClientId"));
                            startService(intent);
                        }
                        // mobile already verified, login user
                        else {
                            Utils.setClientId(payload.getString("ClientId"));
                            SharedPreferences.Editor editor = getSharedPreferences("com.galsalin.passengerapp.usercreds", MODE_PRIVATE).edit();
                            editor.putString("clientId", Utils.getClientId());
                            editor.putString("firstName", Utils.getFirstName());
                            editor.putString("lastName", Utils.getLastName());
                            editor.putString("email", Utils.getEmail());
                            editor.putString("mobile", Utils.getMobile());
                            editor.putString("accountName", Utils.getAccountName());
                            editor.putString("accountId", Utils.getAccountId());
                            // Same rule as the boolean expression in onActivityResult: both
                            // account fields must be non-null and non-empty.
                            if (Utils.getAccountName() != null && !Utils.getAccountName().equals("") &&
                                    Utils.getAccountId() != null && !Utils.getAccountId().equals("")) {
                                editor.putBoolean("isAccountUser", true);
                            } else {
                                editor.putBoolean("isAccountUser", false);
                            }
                            editor.apply();
                            getNewRegistrationID();
                        }
                    } else {
                        if (dlg != null) {
                            dlg.dismiss();
                        }
                        // With no Payload, the server's own Message is shown; if Message is also
                        // missing, getString throws and the outer catch shows the generic text.
                        Toast.makeText(LoginActivity.this, jsonObject.getString("Message"), Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (JSONException jsonExc) {
                // Any JSON error, including a missing required payload key, closes the dialog and
                // tells the user.
                jsonExc.printStackTrace();
                if (dlg != null) {
                    dlg.dismiss();
                }
                Toast.makeText(LoginActivity.this, "Could not sign in.", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
