/*
 * Shows a verification dialog. Its forgot-password button calls the host activity's
 * onForgotPasswordButtonClicked and then closes, while Cancel just closes. The host is captured as
 * the listener in onAttach and dropped in onDetach, so the callback can only reach an attached
 * activity that implements OnFragmentInteractionListener.
 */
package com.galsalin.passengerapp.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.galsalin.passengerapp.R;

/**
 * Account verification dialog shown before the account's security settings are edited: the user
 * proves the account is theirs with a reset code e-mailed through the activity's
 * onForgotPasswordButtonClicked.
 */
public class VerifyAccountFragment extends DialogFragment {

    /**
     * Set in onAttach and cleared in onDetach, so it is null whenever the fragment is not
     * attached.
     */
    private OnFragmentInteractionListener mListener;

    public VerifyAccountFragment() {
        // Required empty public constructor
    }

    /**
     * Takes no arguments and sets nothing; the listener comes from onAttach.
     */
    public static VerifyAccountFragment newInstance() {
        return new VerifyAccountFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_verify_account, container, false);

        Button button_verifyAccountForgotPassword = view.findViewById(R.id.button_verifyAccountForgotPassword);
        button_verifyAccountForgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Called before dismiss, while the fragment is still attached and the listener is
                // set.
                mListener.onForgotPasswordButtonClicked();
                dismiss();
            }
        });

        Button button_verifyAccountCancel = view.findViewById(R.id.button_verifyAccountCancel);
        button_verifyAccountCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement OnFragmentInteractionListener; otherwise this cast
        // throws ClassCastException when the dialog is attached.
        mListener = (OnFragmentInteractionListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference stops the fragment from holding on to an activity it has left.
        mListener = null;
    }

    /**
     * Implemented by the activity that shows this dialog.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);

        void onForgotPasswordButtonClicked();
    }
}
