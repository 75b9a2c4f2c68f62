/*
 * Runs the phone number check that follows sign-up: the user types the code that was sent, asks
 * for another code, or changes the mobile number. The "clientId" extra from the launching intent
 * is sent to one of three services, and each service answers through its own ResultReceiver. Every
 * request first shows a progress dialog in the shared dlg field, and the receiver that answers
 * dismisses whatever dlg holds at that moment. A matching code returns RESULT_OK to the caller and
 * closes the screen. A successful number change starts a new code request and saves the number in
 * Utils and in shared preferences.
 */
package com.galsalin.passengerapp.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galsalin.passengerapp.R;
import com.galsalin.passengerapp.services.SendPhoneVerificationCodeService;
import com.galsalin.passengerapp.services.UpdateMobileNumberService;
import com.galsalin.passengerapp.services.VerifyPhoneNumberService;
import com.galsalin.passengerapp.utils.Constants;
import com.galsalin.passengerapp.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class VerificationCodeActivity extends AppCompatActivity {

    VerifyPhoneNumberResultReceiver verifyPhoneNumberResultReceiver;
    UpdateMobileNumberResultReceiver updateMobileNumberResultReceiver;
    SendPhoneVerificationCodeResultReceiver sendPhoneVerificationCodeResultReceiver;
    String phone_number;
    /**
     * Read from the launching intent's "clientId" extra and added to each of the three service
     * requests.
     */
    String clientId;

    LinearLayout change_mobile_number_form;
    RelativeLayout relativeLayout_verificationCode;

    EditText editText_verificationCode;
    EditText editText_changeMobileNumber;

    Button button_verifyNumber;
    Button button_verificationRequestAnotherCode;
    Button button_verificationChangeMobileNumber;
    Button button_changeMobileNumber;
    Button button_cancelChangeMobileNumber;

    TextView textView_verifyPhoneNumberErrorMessage;
    /**
     * Holds the most recent progress dialog, because each request replaces it. Receivers dismiss
     * the dialog held here when they run, not the one their request opened. onDestroy also
     * dismisses it.
     */
    ProgressDialog dlg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verification_code);

        Intent intent = getIntent();

        clientId = intent.getStringExtra("clientId");

        // The Handlers are created on the main thread inside onCreate, so each onReceiveResult is
        // posted to the UI thread and can touch views directly.
        verifyPhoneNumberResultReceiver = new VerifyPhoneNumberResultReceiver(new Handler());
        updateMobileNumberResultReceiver = new UpdateMobileNumberResultReceiver(new Handler());
        sendPhoneVerificationCodeResultReceiver = new SendPhoneVerificationCodeResultReceiver(new Handler());

        relativeLayout_verificationCode = findViewById(R.id.relativeLayout_verificationCode);
        textView_verifyPhoneNumberErrorMessage = findViewById(R.id.textView_verifyPhoneNumberErrorMessage);

        change_mobile_number_form = findViewById(R.id.change_mobile_number_form);

        editText_verificationCode = findViewById(R.id.editText_verificationCode);
        button_verifyNumber = findViewById(R.id.button_verifyNumber);
        button_verificationRequestAnotherCode = findViewById(R.id.button_verificationRequestAnotherCode);
        button_verificationChangeMobileNumber = findViewById(R.id.button_verificationChangeMobileNumber);

        editText_changeMobileNumber = findViewById(R.id.editText_changeMobileNumber);
        button_changeMobileNumber = findViewById(R.id.button_changeMobileNumber);
        button_cancelChangeMobileNumber = findViewById(R.id.button_cancelChangeMobileNumber);

        // Tapping the code field hides any error left by an earlier failed attempt.
        editText_verificationCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                textView_verifyPhoneNumberErrorMessage.setVisibility(View.GONE);
            }
        });

        button_verifyNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                boolean cancel = false;
                StringBuilder buffer = new StringBuilder();

                // isEmpty trims, so a field holding only spaces counts as empty. The length test
                // that follows uses the untrimmed text and sets only a lower bound: "12" is
                // rejected while "12345" is sent as is.
                if (isEmpty(editText_verificationCode)) {
                    cancel = true;
                    buffer.append("Please, enter the 4 digit verification code!");
                } else {
                    String verificationCode = editText_verificationCode.getText().toString();

                    if (verificationCode.length() < 4) {
                        cancel = true;
                        buffer.append("Please, enter the 4 digit verification code!");
                    } else {
                        dlg = new ProgressDialog(VerificationCodeActivity.this);
                        dlg.setTitle("Please wait.");
                        dlg.setMessage("Verifying phone number...");
                        dlg.show();

                        Intent intent = new Intent(VerificationCodeActivity.this, VerifyPhoneNumberService.class);
                        intent.putExtra(Constants.RECEIVER, verifyPhoneNumberResultReceiver);
                        intent.putExtra("clientId", clientId);
                        intent.putExtra("verificationCode", verificationCode);

                        startService(intent);
                    }
                }
                // Both rejection branches write the same text into buffer, and the toast appears
                // only when one of them set cancel.
                if (cancel) {
                    Toast.makeText(VerificationCodeActivity.this, buffer.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        });

        button_verificationRequestAnotherCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dlg = new ProgressDialog(VerificationCodeActivity.this);
                dlg.setTitle("Please wait.");
                dlg.setMessage("Sending another verification code...");
                dlg.show();

                Intent intent = new Intent(VerificationCodeActivity.this, SendPhoneVerificationCodeService.class);
                intent.putExtra(Constants.RECEIVER, sendPhoneVerificationCodeResultReceiver);
                intent.putExtra("clientId", clientId);

                startService(intent);
            }
        });

        button_verificationChangeMobileNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pre-fills the form with the number that Utils currently holds, so the user edits
                // it rather than retyping it.
                String mobile = Utils.getMobile();

                editText_changeMobileNumber.setText(mobile);
                change_mobile_number_form.setVisibility(View.VISIBLE);
            }
        });

        button_changeMobileNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // No other check is made, so an empty field is sent as an empty "mobile" extra.
                String mobile = editText_changeMobileNumber.getText().toString();

                // if the first character is a zero, remove it.
                if (mobile.length() > 0 && String.valueOf(mobile.charAt(0)).equals("0")) {
                    // Drops exactly one leading zero: "0712345" is sent as "712345", and "00712"
                    // still keeps one zero as "0712".
                    mobile = mobile.substring(1);
                }

                // The trimmed number goes to the service; the number saved after success is read
                // again from the field and trimmed the same way.
                dlg = new ProgressDialog(VerificationCodeActivity.this);
                dlg.setTitle("Please wait.");
                dlg.setMessage("Verifying phone number...");
                dlg.show();

                Intent intent = new Intent(VerificationCodeActivity.this, UpdateMobileNumberService.class);
                intent.putExtra(Constants.RECEIVER, updateMobileNumberResultReceiver);
                intent.putExtra("clientId", clientId);
                intent.putExtra("mobile", mobile);

                startService(intent);
            }
        });

        button_cancelChangeMobileNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only hides the form. The edited text stays in the field until the next open
                // refills it.
                change_mobile_number_form.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Handles the verify reply. It unwraps the result string, reads "Message", and treats any text
     * containing "success" as a match, returning that text to the caller. Any other text is shown
     * in the error view.
     */
    class VerifyPhoneNumberResultReceiver extends ResultReceiver {

        public VerifyPhoneNumberResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            dlg.dismiss();

            try {
                String result = resultData.getString("result");

                StringBuilder stringBuilder;

                // An empty reply only closes the dialog, and the screen stays as it was.
                if (!result.equals("")) {

                    // The next steps expect JSON that is wrapped in quotes with escaped inner
                    // quotes. For example, "{\"Message\":\"ok\"}" loses its first quote here. It
                    // then loses its trailing quote at lastQuoteIndex, and after the backslash
                    // removal it becomes {"Message":"ok"}.
                    String data = result.replaceFirst("\"", "");
                    int lastQuoteIndex = data.lastIndexOf("\"");

                    // To replace at a specific position
                    stringBuilder = new StringBuilder(data);
                    if (lastQuoteIndex >= 0) stringBuilder.replace(lastQuoteIndex, lastQuoteIndex + 1, "");

                    data = stringBuilder.toString();

                    // Removes every backslash, including any inside the field values themselves.
                    data = data.replace("\\", "");

                    JSONObject jData = new JSONObject(data);
                    String message = jData.getString("Message");

                    // A case-sensitive substring test, so "Verification success" matches but
                    // "Success" does not.
                    if (message.contains("success")) {
                        Intent intent = new Intent();
                        intent.putExtra("message", message);
                        // The caller receives the server's text under the "message" extra along
                        // with RESULT_OK.
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        textView_verifyPhoneNumberErrorMessage.setText(message);
                        textView_verifyPhoneNumberErrorMessage.setVisibility(View.VISIBLE);
                    }
                }
            } catch (JSONException ex) {
                // Bad JSON or a reply without "Message" ends here, and the user sees a generic
                // toast instead of the error view.
                ex.printStackTrace();
                Toast.makeText(VerificationCodeActivity.this, "Could not verify the code.", Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * Handles the number-change reply, using the same unwrapping as the verify reply. When
     * Payload.isMobileUpdated is true, it requests a new code for the new number, hides the form
     * and saves the number. Otherwise it toasts the server's Message.
     */
    class UpdateMobileNumberResultReceiver extends ResultReceiver {

        public UpdateMobileNumberResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            dlg.dismiss();

            try {
                String result = resultData.getString("result");

                StringBuilder stringBuilder;

                if (!result.equals("")) {

                    String data = result.replaceFirst("\"", "");
                    int lastQuoteIndex = data.lastIndexOf("\"");

                    // To replace at a specific position
                    stringBuilder = new StringBuilder(data);
                    if (lastQuoteIndex >= 0) stringBuilder.replace(lastQuoteIndex, lastQuoteIndex + 1, "");

                    data = stringBuilder.toString();

                    data = data.replace("\\", "");

                    JSONObject jData = new JSONObject(data);
                    JSONObject jPayload = jData.getJSONObject("Payload");
                    boolean isMobileUpdated = jPayload.getBoolean("isMobileUpdated");

                    if (isMobileUpdated) {
                        // Replaces dlg after the update dialog was dismissed above. This new
                        // dialog is later closed by sendPhoneVerificationCodeResultReceiver, which
                        // is shared with the "request another code" button.
                        dlg = new ProgressDialog(VerificationCodeActivity.this);
                        dlg.setTitle("Please wait.");
                        dlg.setMessage("Sending a verification code...");
                        dlg.show();

                        Intent intent = new Intent(VerificationCodeActivity.this, SendPhoneVerificationCodeService.class);
                        intent.putExtra(Constants.RECEIVER, sendPhoneVerificationCodeResultReceiver);
                        intent.putExtra("clientId", clientId);

                        startService(intent);

                        change_mobile_number_form.setVisibility(View.GONE);

                        // The field is read again here instead of reusing the value that was sent.
                        // The "^0" pattern drops one leading zero, as the click handler does. The
                        // result is written to Utils first and then copied to the "mobile" key of
                        // the preferences, and apply() writes it in the background.
                        Utils.setMobile(editText_changeMobileNumber.getText().toString().replaceFirst("^0", ""));
                        SharedPreferences sharedPref = VerificationCodeActivity.this.getSharedPreferences("com.galsalin.passengerapp.usercreds", MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putString("mobile", Utils.getMobile());
                        editor.apply();
                    } else {
                        // "Message" is read only on this branch. A failed update reply without it
                        // goes to the catch block and its generic toast.
                        String message = jData.getString("Message");
                        Toast.makeText(VerificationCodeActivity.this, message, Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
                Toast.makeText(VerificationCodeActivity.this, "Could not change the mobile number.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Handles the reply to a code request. It closes the dialog and shows the Message when the
     * code was not sent.
     */
    class SendPhoneVerificationCodeResultReceiver extends ResultReceiver {

        public SendPhoneVerificationCodeResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            dlg.dismiss();

            try {
                String result = resultData.getString("result");

                StringBuilder stringBuilder;

                if (!result.equals("")) {

                    String data = result.replaceFirst("\"", "");
                    int lastQuoteIndex = data.lastIndexOf("\"");

                    // To replace at a specific position
                    stringBuilder = new StringBuilder(data);
                    if (lastQuoteIndex >= 0) stringBuilder.replace(lastQuoteIndex, lastQuoteIndex + 1, "");

                    data = stringBuilder.toString();

                    data = data.replace("\\", "");

                    JSONObject jData = new JSONObject(data);
                    String message = jData.getString("Message");

                    // A Message containing "is sent" counts as success and shows nothing. Any
                    // other text, such as a refusal, is toasted as it stands.
                    if (!message.contains("is sent")) {
                        Toast.makeText(VerificationCodeActivity.this, message, Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (JSONException ex) {
                // A parse failure here is only logged, with no toast, unlike the other two
                // receivers.
                ex.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The dialog is dismissed so it does not outlive the activity's window. The null check
        // covers the case where no request was ever made.
        if (dlg != null) {
            dlg.dismiss();
        }
    }

    /**
     * Returns true when the trimmed text has no characters, so "   " counts as empty and " 1 "
     * does not.
     */
    private boolean isEmpty(EditText etText) {
        if (etText.getText().toString().trim().length() > 0)
            return false;

        return true;
    }
}
