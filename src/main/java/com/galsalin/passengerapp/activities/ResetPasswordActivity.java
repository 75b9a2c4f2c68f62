/*
 * Resets a password with a reset code. The email field is prefilled from the launching intent, and
 * the button requires a code of at least six characters and a new password before it shows a
 * progress dialog and starts ResetPasswordService. The reply's Message decides the outcome: text
 * containing "success" returns RESULT_OK with the message to the caller and finishes, and anything
 * else is shown in the error label. That one label serves validation, server and parse errors, and
 * is hidden again when any field is tapped.
 */
package com.galsalin.passengerapp.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galsalin.passengerapp.R;
import com.galsalin.passengerapp.services.ResetPasswordService;
import com.galsalin.passengerapp.utils.Constants;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetPasswordActivity extends AppCompatActivity {

    TextView textView_resetPasswordErrorMessage;
    EditText editText_resetPasswordEmail;
    EditText editText_resetPasswordCode;
    EditText editText_resetPasswordNewPassword;
    Button button_resetPassword;

    ResetPasswordResultReceiver resetPasswordResultReceiver;

    /**
     * Created on each accepted tap; the receiver dismisses it, so a reply is expected only after
     * one.
     */
    private ProgressDialog dlg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);

        // The Handler is created on the main thread, so replies can update views directly.
        resetPasswordResultReceiver = new ResetPasswordResultReceiver(new Handler());

        textView_resetPasswordErrorMessage = findViewById(R.id.textView_resetPasswordErrorMessage);

        editText_resetPasswordEmail = findViewById(R.id.editText_resetPasswordEmail);
        // Tapping any of the three fields hides an error shown earlier.
        editText_resetPasswordEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                textView_resetPasswordErrorMessage.setVisibility(View.GONE);
            }
        });

        editText_resetPasswordCode = findViewById(R.id.editText_resetPasswordCode);
        editText_resetPasswordCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                textView_resetPasswordErrorMessage.setVisibility(View.GONE);
            }
        });

        editText_resetPasswordNewPassword = findViewById(R.id.editText_resetPasswordNewPassword);
        editText_resetPasswordNewPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                textView_resetPasswordErrorMessage.setVisibility(View.GONE);
            }
        });

        button_resetPassword = findViewById(R.id.button_resetPassword);
        button_resetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in order and show only the first failure; the email field is not
                // checked here.
                if (isEmpty(editText_resetPasswordCode)) {
                    textView_resetPasswordErrorMessage.setText("Please, enter the reset code.");
                    textView_resetPasswordErrorMessage.setVisibility(View.VISIBLE);
                }
                else if (editText_resetPasswordCode.getText().length() < 6) {
                    textView_resetPasswordErrorMessage.setText("Please, enter a valid reset code.");
                    textView_resetPasswordErrorMessage.setVisibility(View.VISIBLE);
                }
                else if (isEmpty(editText_resetPasswordNewPassword)) {
                    textView_resetPasswordErrorMessage.setText("Please, enter the new password code.");
                    textView_resetPasswordErrorMessage.setVisibility(View.VISIBLE);
                }
                else {
                    // show progress dialog
                    dlg = new ProgressDialog(ResetPasswordActivity.this);
                    dlg.setTitle("Please wait.");
                    dlg.setMessage("Resetting password...");
                    dlg.show();

                    // reset password request
                    Intent intent = new Intent(ResetPasswordActivity.this, ResetPasswordService.class);
                    intent.putExtra(Constants.RECEIVER, resetPasswordResultReceiver);
                    // The email is sent as it stands in the field, whether prefilled or typed.
                    intent.putExtra("email", editText_resetPasswordEmail.getText().toString());
                    intent.putExtra("resetCode", editText_resetPasswordCode.getText().toString());
                    intent.putExtra("newPassword", editText_resetPasswordNewPassword.getText().toString());

                    startService(intent);
                }
            }
        });

        // Prefills the email from the "email" extra of the launching intent.
        Intent intent = getIntent();
        String email = intent.getStringExtra("email");
        editText_resetPasswordEmail.setText(email);

    }

    /**
     * Whitespace-only input counts as empty since the text is trimmed first.
     */
    private boolean isEmpty(EditText etText) {
        return etText.getText().toString().trim().length() <= 0;
    }

    // reset password
    class ResetPasswordResultReceiver extends ResultReceiver {
        public ResetPasswordResultReceiver(Handler handler) {
            super(handler);
        }

        /**
         * Dismisses the dialog before parsing, so it closes for every reply.
         */
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            dlg.dismiss();

            try {
                String result = resultData.getString("result");

                // An empty result ends here with no message and the form left as it was.
                if (!result.equals("")) {
                    // Strips the wrapping quotes and backslash escapes, as in RegisterActivity.
                    String tempJsonValue = result.replaceFirst("\"", "");
                    int lastIndexValue = tempJsonValue.lastIndexOf("\"");
                    StringBuilder stringBuilderResult = new StringBuilder(tempJsonValue);
                    if (lastIndexValue >= 0) stringBuilderResult.replace(lastIndexValue, lastIndexValue + 1, "");
                    String jsonResult = stringBuilderResult.toString();
                    jsonResult = jsonResult.replace("\\", "");

                    // Parse response
                    JSONObject temp = new JSONObject(jsonResult);

                    // A reply without Message throws and falls to the catch below.
                    String message = temp.getString("Message");

                    // Success is a case-sensitive substring test on Message; the caller receives
                    // the same text under the "message" extra.
                    if (message.contains("success")) {
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("message", message);
                        setResult(RESULT_OK, returnIntent);
                        finish();
                    }
                    else {
                        // The server's own text is shown for every other reply.
                        textView_resetPasswordErrorMessage.setText(message);
                        textView_resetPasswordErrorMessage.setVisibility(View.VISIBLE);
                    }
                }

            } catch (JSONException jsonException) {
                // Replies that are not JSON or have no Message end with a fixed error in the
                // label.
                jsonException.printStackTrace();
                textView_resetPasswordErrorMessage.setText("Could not reset the password.");
                textView_resetPasswordErrorMessage.setVisibility(View.VISIBLE);
            }
        }
    }
}
