/*
 * Signs up a user: the sign-up button validates the form and shows the first problem in a Toast,
 * or else shows a progress dialog and starts RegisterService. A reply with a Payload stores the
 * user's details in Utils. A verified mobile then saves the credentials to shared preferences and
 * finishes with RESULT_OK, while an unverified one starts SendPhoneVerificationCodeService. When
 * that reply says the code was sent, VerificationCodeActivity opens for result, and its RESULT_OK
 * saves the same credentials and finishes. The clientId field carries the id between these steps
 * and survives recreation through saved state, and a country list dialog sets the dial code the
 * phone number is built from.
 */
package com.galsalin.passengerapp.activities;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galsalin.passengerapp.R;
import com.galsalin.passengerapp.fragments.CountryListFragment;
import com.galsalin.passengerapp.fragments.WebViewFragment;
import com.galsalin.passengerapp.services.RegisterService;
import com.galsalin.passengerapp.services.SendPhoneVerificationCodeService;
import com.galsalin.passengerapp.utils.Constants;
import com.galsalin.passengerapp.utils.CountryListContent;
import com.galsalin.passengerapp.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the list listener so the country dialog can hand the picked item back through
 * onListFragmentInteraction.
 */
public class RegisterActivity extends Activity implements CountryListFragment.OnListFragmentInteractionListener {

    Button button_registerTerms,
            button_registerSignUp,
            button_registerSignIn;
    RelativeLayout relativeLayout_register;
    private ImageView imageView_countryFlag;

    LinearLayout linearLayout_countryCode;
    private TextView textView_countryCode;

    public CheckBox checkBox_registerTerms;

    private EditText editText_registerFirstName,
            editText_registerLastName,
            editText_registerEmail,
            editText_registerPassword,
            editText_registerPhoneNumber;
    /**
     * Holds the digits of the dial code followed by the local number without its leading zero; the
     * plus sign is added only when the number goes into the register intent.
     */
    String phoneNumber;
    /**
     * Created on each accepted sign-up tap and dismissed by the result receivers, which rely on a
     * sign-up having run first.
     */
    ProgressDialog dlg;

    /**
     * clientId is set from the register reply, read by the SMS step and onActivityResult, and
     * written to the saved instance state.
     */
    String clientId, pin;
    /**
     * Request code that lets onActivityResult recognise the verification screen's result.
     */
    private final int VERIFICATION_CODE_ACTIVITY_CODE = 7;

    /**
     * Both receivers are built with a Handler created in onCreate, so their onReceiveResult runs
     * on the main thread and may touch views and the dialog.
     */
    RegisterResultReceiver registerResultReceiver;
    SendPhoneVerificationCodeResultReceiver sendPhoneVerificationCodeResultReceiver;

    /**
     * Holds the open country list dialog so onListFragmentInteraction can dismiss it after a pick.
     */
    DialogFragment newFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        // The client id waits here while the verification screen is open, so it survives recreation
        if (savedInstanceState != null) {
            clientId = savedInstanceState.getString("clientId");
        }

        // Handlers for the results of registering and sending SMS
        registerResultReceiver = new RegisterResultReceiver(new Handler());
        sendPhoneVerificationCodeResultReceiver = new SendPhoneVerificationCodeResultReceiver(new Handler());

        relativeLayout_register = findViewById(R.id.relativeLayout_register);

        linearLayout_countryCode = findViewById(R.id.linearLayout_countryCode);

        // get country flag and set
        imageView_countryFlag = findViewById(R.id.imageView_countryFlag);

        // get country code and set
        textView_countryCode = findViewById(R.id.textView_countryCode);

        // terms of service
        checkBox_registerTerms = findViewById(R.id.checkBox_registerTerms);
        button_registerTerms = findViewById(R.id.button_registerTerms);

        button_registerTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the terms in a dialog; validation reads only the checkbox, not whether
                // this was opened.
                WebViewFragment.newInstance(RegisterActivity.this).show(getFragmentManager(), "webView");
            }
        });

        // sign-in
        button_registerSignIn = findViewById(R.id.button_registerSignIn);
        button_registerSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intentMain = new Intent(RegisterActivity.this, LoginActivity.class);
                // CLEAR_TOP removes activities above an existing LoginActivity in the task instead
                // of stacking another copy, and finish drops this screen so back does not return
                // to it.
                intentMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intentMain);
                finish();
            }
        });

        editText_registerFirstName = findViewById(R.id.editText_registerFirstName);
        editText_registerLastName = findViewById(R.id.editText_registerLastName);
        editText_registerEmail = findViewById(R.id.editText_registerEmail);
        editText_registerPassword = findViewById(R.id.editText_registerPassword);
        editText_registerPhoneNumber = findViewById(R.id.editText_registerPhoneNumber);
        button_registerSignUp = findViewById(R.id.button_registerSignUp);

        button_registerSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checks form one else-if chain and the terms check sits only in its last
                // branch, so userError never holds more than one message.
                StringBuilder userError = new StringBuilder("");
                boolean error = false;

                // check user inputs
                if (isEmpty(editText_registerFirstName)) {
                    userError.append("Please, enter your first name.");
                    error = true;
                }
                else if (isEmpty(editText_registerLastName)) {
                    userError.append("Please, enter your last name.");
                    error = true;
                }
                else if (isEmpty(editText_registerEmail)) {
                    userError.append("Please, enter an email address.");
                    error = true;
                }
                else if (!Utils.isValidEmail(editText_registerEmail.getText().toString())) {
                    userError.append("Please, enter a valid email address.");
                    error = true;
                }
                else if (isEmpty(editText_registerPassword)) {
                    userError.append("Please, enter a password.");
                    error = true;
                }
                else if (isEmpty(editText_registerPhoneNumber)) {
                    userError.append("Please, enter a mobile number.");
                    error = true;
                }
                else {
                    String phoneNo = editText_registerPhoneNumber.getText().toString();
                    // substring(1) drops the label's first character, so a label of "+90" gives
                    // "90"; the label must hold at least one character or this throws.
                    String countryCode = textView_countryCode.getText().toString().substring(1);

                    // drop a leading zero, then combine country code with phone number
                    if (String.valueOf(phoneNo.charAt(0)).equals("0")) {
                        phoneNo = phoneNo.substring(1);
                    }

                    if (!error) {
                        // With the code "90" from the example above, this gives "905321234567".
                        phoneNumber = countryCode + phoneNo;
                    }

                    // Terms are checked last, after phoneNumber has been set, so a rejected tap
                    // still updates that field.
                    if (!checkBox_registerTerms.isChecked()) {
                        userError.append("Please, agree with Terms of Service.");
                        error = true;
                    }

                }

                if (error) {
                    Toast.makeText(RegisterActivity.this, userError.toString(), Toast.LENGTH_SHORT).show();
                }
                else {
                    // show progress dialog
                    dlg = new ProgressDialog(RegisterActivity.this);
                    dlg.setTitle("Please wait.");
                    dlg.setMessage("Signing up...");
                    dlg.show();

                    // register request
                    Intent intent = new Intent(RegisterActivity.this, RegisterService.class);
                    // The receiver travels with the intent so the reply can reach
                    // RegisterResultReceiver, which reads a "result" string from the returned
                    // Bundle.
                    intent.putExtra(Constants.RECEIVER, registerResultReceiver);
                    intent.putExtra("firstName", editText_registerFirstName.getText().toString());
                    intent.putExtra("lastName", editText_registerLastName.getText().toString());
                    intent.putExtra("email", editText_registerEmail.getText().toString());
                    intent.putExtra("password", editText_registerPassword.getText().toString());
                    // The number goes out in international form, for example "+905321234567".
                    intent.putExtra("mobile", "+" + phoneNumber);

                    startService(intent);
                }
            }
        });

        // Delegates to OnClick, which checks the view id before showing the picker.
        linearLayout_countryCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OnClick(view);
            }
        });

    }

    /**
     * Shows the country picker only for the country code row; clicks from any other view do
     * nothing.
     */
    public void OnClick(View view) {

        // show the country list dialog
        if(view.getId() == R.id.linearLayout_countryCode){
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            // A dialog already under this tag is removed in the same transaction, so repeated taps
            // replace the list rather than stacking copies.
            Fragment prev = getFragmentManager().findFragmentByTag("country_list_fragment");
            if (prev != null) {
                ft.remove(prev);
            }
            // With the transaction on the back stack, back closes the dialog and restores the
            // previous state.
            ft.addToBackStack(null);

            // Create and show the dialog.
            newFragment = CountryListFragment.newInstance(1, this);
            newFragment.show(ft, "country_list_fragment");
        }
    }

    @Override
    public void onListFragmentInteraction(CountryListContent.CountryListItem item) {
        // The code text set here is the label whose first character the sign-up check later drops.
        imageView_countryFlag.setImageDrawable(ContextCompat.getDrawable(this, item.countryFlag));
        textView_countryCode.setText(item.countryCode);

        // Closes the picker opened by OnClick once a country is chosen.
        newFragment.dismiss();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the restore in onCreate, so a verification flow that outlives a recreation
        // still has the client id.
        outState.putString("clientId", clientId);
    }

    /**
     * Whitespace-only text counts as empty because the text is trimmed before the length check.
     */
    private boolean isEmpty(EditText etText) {
        return etText.getText().toString().trim().length() <= 0;
    }


    private boolean isMatching(EditText editText1, EditText editText2)
    {
        if (editText1.getText().toString().equals(editText2.getText().toString()))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result, such as backing out of verification, leaves this screen open with the
        // form as it was.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // user has verified the mobile number
                case VERIFICATION_CODE_ACTIVITY_CODE:

                    try {
                        // Uses the clientId field from the register reply, restored from saved
                        // state if the activity was recreated while verification was open.
                        Utils.setClientId(clientId);

                        // save client credentials into shared preference
                        String userCredsName = "com.galsalin.passengerapp.usercreds";
                        // Same preferences file and keys as the verified branch in
                        // RegisterResultReceiver; accountName and accountId come from Utils and
                        // are not set in this class.
                        SharedPreferences sharedPreferences = getSharedPreferences(userCredsName, MODE_PRIVATE);

                        SharedPreferences.Editor editor = sharedPreferences.edit();

                        editor.putString("clientId", Utils.getClientId());
                        editor.putString("firstName", Utils.getFirstName());
                        editor.putString("lastName", Utils.getLastName());
                        editor.putString("email", Utils.getEmail());
                        editor.putString("mobile", Utils.getMobile());
                        editor.putString("accountName", Utils.getAccountName());
                        editor.putString("accountId", Utils.getAccountId());

                        editor.apply();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Tells the caller that sign-up finished; no data intent is returned.
                    setResult(RESULT_OK, null);
                    finish();

                    break;
            }
        }
    }

    // sign up
    class RegisterResultReceiver extends ResultReceiver {
        public RegisterResultReceiver(Handler handler) {
            super(handler);
        }

        /**
         * Handles the register reply: an empty result only closes the dialog, a parse failure
         * closes it with no message, a reply without a Payload shows the server's Message, and a
         * Payload either finishes sign-up or starts SMS verification.
         */
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            try {
                String result = resultData.getString("result");

                if (!result.equals("")) {
                    // Removes the first and last double quote, then every backslash. This turns a
                    // JSON object that arrived as a quoted string with escapes into plain JSON. A
                    // result with no quote is parsed as it is and fails in the JSON catch.
                    String tempJsonValue = result.replaceFirst("\"", "");
                    // Example: a quoted reply holding {\"Message\":\"ok\"} loses its first quote
                    // above, its last quote on the next lines and then its backslashes, leaving
                    // {"Message":"ok"}.
                    int lastIndexValue = tempJsonValue.lastIndexOf("\"");
                    StringBuilder stringBuilderResult = new StringBuilder(tempJsonValue);
                    if (lastIndexValue >= 0) stringBuilderResult.replace(lastIndexValue, lastIndexValue + 1, "");
                    String jsonResult = stringBuilderResult.toString();
                    jsonResult = jsonResult.replace("\\", "");

                    // Parse response
                    JSONObject temp = new JSONObject(jsonResult);
                    // Stays null when Payload is missing or is not an object, such as a JSON null.
                    JSONObject jsonData = null;
                    try {
                        jsonData = temp.getJSONObject("Payload");
                    } catch (JSONException ex) {
                        // no payload means registration failed; handled below
                    }

                    // if registration is succeed
                    if (jsonData != null) {
                        // A missing key here throws a JSONException, which reaches the outer catch
                        // that closes the dialog with no message.
                        clientId = jsonData.getString("ClientId");
                        boolean isMobileVerified = jsonData.getBoolean("IsMobileVerified");

                        Utils.setFirstName(jsonData.getString("FirstName"));
                        Utils.setLastName(jsonData.getString("LastName"));
                        Utils.setEmail(jsonData.getString("Email"));
                        Utils.setMobile(jsonData.getString("Mobile"));

                        // The dialog stays open on this path;
                        // SendPhoneVerificationCodeResultReceiver dismisses it.
                        if (!isMobileVerified) {
                            // if user registration is not verified yet, go to verification code activity
                            // send sms verification code request
                            Intent intent = new Intent(RegisterActivity.this, SendPhoneVerificationCodeService.class);
                            // The second receiver routes the SMS reply to its own handler below.
                            intent.putExtra(Constants.RECEIVER, sendPhoneVerificationCodeResultReceiver);
                            intent.putExtra("clientId", jsonData.getString("ClientId"));
                            startService(intent);
                        }
                        else {
                            // A verified mobile needs no code, so the credentials are saved right
                            // away, as onActivityResult does after verification.
                            Utils.setClientId(jsonData.getString("ClientId"));

                            // save client credentials into shared preference
                            String userCredsName = "com.galsalin.passengerapp.usercreds";
                            SharedPreferences sharedPreferences = getSharedPreferences(userCredsName, MODE_PRIVATE);

                            SharedPreferences.Editor editor = sharedPreferences.edit();

                            editor.putString("clientId", Utils.getClientId());
                            editor.putString("firstName", Utils.getFirstName());
                            editor.putString("lastName", Utils.getLastName());
                            editor.putString("email", Utils.getEmail());
                            editor.putString("mobile", Utils.getMobile());
                            editor.putString("accountName", Utils.getAccountName());
                            editor.putString("accountId", Utils.getAccountId());

                            editor.apply();

                            dlg.dismiss();
                            setResult(RESULT_OK, null);
                            finish();
                        }

                    }
                    else {
                        dlg.dismiss();
                        // A reply without a Payload is expected to carry a Message; if it does
                        // not, getString throws into the catch below.
                        Toast.makeText(RegisterActivity.this, temp.getString("Message"), Toast.LENGTH_SHORT).show();
                    }
                }
                else {
                    dlg.dismiss();
                }

            } catch (JSONException jsonException) {
                // Parse errors and missing keys end here: the dialog closes and the user gets no
                // message.
                dlg.dismiss();
                jsonException.printStackTrace();
            }
        }
    }

    // sms verification
    class SendPhoneVerificationCodeResultReceiver extends ResultReceiver {
        public SendPhoneVerificationCodeResultReceiver(Handler handler) {
            super(handler);
        }

        /**
         * Closes the progress dialog first, so it goes away for every reply, errors included.
         */
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            dlg.dismiss();

            try {
                String result = resultData.getString("result");

                // An empty result does nothing more; the dialog is already closed and no message
                // is shown.
                if (!result.equals("")) {
                    // Same unquoting and unescaping as the register reply.
                    String tempJsonValue = result.replaceFirst("\"", "");
                    int lastIndexValue = tempJsonValue.lastIndexOf("\"");
                    StringBuilder stringBuilderResult = new StringBuilder(tempJsonValue);
                    if (lastIndexValue >= 0) stringBuilderResult.replace(lastIndexValue, lastIndexValue + 1, "");
                    String jsonResult = stringBuilderResult.toString();
                    jsonResult = jsonResult.replace("\\", "");

                    // Parse response
                    JSONObject temp = new JSONObject(jsonResult);

                    String message = temp.getString("Message");

                    // Success is judged by the text "is sent" inside Message; any other message is
                    // shown as a Toast and the user stays on the form.
                    if (message.contains("is sent")) {
                        Intent intent = new Intent(RegisterActivity.this, VerificationCodeActivity.class);
                        // The clientId field set by the register reply goes to the verification
                        // screen.
                        intent.putExtra("clientId", clientId);
                        // Its result comes back to onActivityResult under
                        // VERIFICATION_CODE_ACTIVITY_CODE.
                        startActivityForResult(intent, VERIFICATION_CODE_ACTIVITY_CODE);
                    } else {
                        Toast.makeText(RegisterActivity.this, message, Toast.LENGTH_SHORT).show();
                    }
                }

            } catch (JSONException jsonException) {
                // A reply that is not JSON or has no Message ends here with a fixed Toast.
                jsonException.printStackTrace();
                Toast.makeText(RegisterActivity.this, "Could not send the verification code.", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
