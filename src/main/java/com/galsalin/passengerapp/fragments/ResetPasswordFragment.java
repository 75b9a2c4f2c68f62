/*
 * Pre-fills the e-mail field from newInstance. On Send it shows a progress dialog and starts
 * SendResetPasswordEmailService with the typed e-mail and a result receiver. The receiver closes
 * the progress dialog, unwraps the reply into JSON and reads its Message. A message containing "is
 * sent" opens ResetPasswordActivity and closes this dialog; any other message is shown as a toast,
 * and the dialog stays open for another try. The host activity and the progress dialog are fields
 * shared by the click handler and the receiver, so the activity must be given to newInstance
 * before any button is pressed.
 */
package com.galsalin.passengerapp.fragments;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.galsalin.passengerapp.R;
import com.galsalin.passengerapp.activities.ResetPasswordActivity;
import com.galsalin.passengerapp.services.SendResetPasswordEmailService;
import com.galsalin.passengerapp.utils.Constants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Forgot-password dialog of the login screen: sends a reset code to the given e-mail through
 * SendResetPasswordEmailService and, once it is sent, opens ResetPasswordActivity for that e-mail.
 */
public class ResetPasswordFragment extends DialogFragment {

    /**
     * Used to build the progress dialog, start the service and the reset screen, and show toasts;
     * only newInstance sets it.
     */
    Activity mActivity;
    String email;

    EditText editText_forgotPasswordEmail;
    Button button_sendResetCode;
    Button button_forgotPasswordCancel;
    /**
     * Shared with the receiver, which dismisses the dialog created by the latest Send click.
     */
    ProgressDialog dlg;

    public ResetPasswordFragment() {
        // Required empty public constructor
    }

    /**
     * email pre-fills the field; activity starts the reset screen and shows the replies.
     */
    public static ResetPasswordFragment newInstance(Activity activity, String email) {
        ResetPasswordFragment fragment = new ResetPasswordFragment();
        fragment.mActivity = activity;
        fragment.email = email;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reset_password, container, false);

        editText_forgotPasswordEmail = view.findViewById(R.id.editText_forgotPasswordEmail);
        editText_forgotPasswordEmail.setText(email);

        button_sendResetCode = view.findViewById(R.id.button_sendResetCode);
        button_sendResetCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every click makes a new progress dialog; a reply closes only the one last
                // assigned to dlg.
                dlg = new ProgressDialog(mActivity);
                dlg.setTitle("Please wait.");
                dlg.setMessage("Trying to send an email...");
                dlg.show();

                Intent intent = new Intent(mActivity, SendResetPasswordEmailService.class);
                // The Handler is created on the UI thread that runs this click, so onReceiveResult
                // is posted back to that thread and can touch dialogs and views.
                intent.putExtra(Constants.RECEIVER, new SendResetPasswordEmailResultReceiver(new Handler()));
                // The text as typed is sent, not the pre-filled email field, so edits made in the
                // dialog count.
                intent.putExtra("email", editText_forgotPasswordEmail.getText().toString());
                mActivity.startService(intent);
            }
        });

        button_forgotPasswordCancel = view.findViewById(R.id.button_forgotPasswordCancel);
        button_forgotPasswordCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }

    class SendResetPasswordEmailResultReceiver extends ResultReceiver {
        public SendResetPasswordEmailResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Closed before any parsing, so the spinner goes away on every reply, including an
            // empty one or one that fails to parse.
            dlg.dismiss();
            try {
                String mResult = resultData.getString("result");
                // A null or empty reply stops here: no message is shown and the dialog stays open.
                if (mResult != null && !mResult.equals("")) {
                    // The reply is a quoted, escaped JSON string, unwrapped as in ProfileActivity.
                    mResult = mResult.replaceFirst("\"", ""); // Remove the header quotation mark
                    // Example: a reply "{\"Message\":\"x is sent\"}" loses its leading quote
                    // above, its trailing quote here and every backslash next, leaving
                    // {"Message":"x is sent"}.
                    int start = mResult.lastIndexOf("\"");
                    if (start >= 0) mResult = new StringBuilder(mResult).replace(start, start + 1, "").toString(); // Remove the footer quotation mark
                    mResult = mResult.replace("\\", ""); // Remove the escaping symbol
                    // getString throws JSONException when Message is missing; the catch below only
                    // logs it, and the dialog stays open.
                    String apiMessage = new JSONObject(mResult).getString("Message");

                    // This is a plain substring test, so any message text that contains "is sent"
                    // counts as success.
                    if (apiMessage.contains("is sent")) {
                        Intent resetPasswordIntent = new Intent(mActivity, ResetPasswordActivity.class);
                        // The e-mail is taken from the reply bundle under "email", not from the
                        // text field.
                        resetPasswordIntent.putExtra("email", resultData.getString("email"));
                        mActivity.startActivity(resetPasswordIntent);
                        // This dialog is closed only on success, after the reset screen has been
                        // started.
                        dismiss();
                    } else {
                        Toast.makeText(mActivity, apiMessage, Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
