/*
 * Edits the first name and mobile number passed to newInstance. On Save it writes them to Utils,
 * then to the usercreds SharedPreferences, then asks the hosting ProfileActivity to redraw its
 * profile before closing. The starting values travel in the arguments Bundle, so the fragment must
 * be made through newInstance. Cancel closes without writing anything.
 */
package com.galsalin.passengerapp.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.galsalin.passengerapp.R;
import com.galsalin.passengerapp.activities.ProfileActivity;
import com.galsalin.passengerapp.utils.Utils;

/**
 * Dialog that edits the user's first name and mobile. Save keeps them in Utils and the usercreds
 * preferences on this phone and refreshes ProfileActivity; no server call is made.
 */
public class EditProfileDataDialogFragment extends DialogFragment {

    /**
     * Kept as fields so the Save listener reads whatever the user has typed at the moment of the
     * click.
     */
    EditText editText_editProfileFirstName;
    EditText editText_editProfileMobile;

    public EditProfileDataDialogFragment() {
        // Required empty public constructor
    }

    public static EditProfileDataDialogFragment newInstance(String firstName, String mobile) {
        EditProfileDataDialogFragment fragment = new EditProfileDataDialogFragment();
        // The framework keeps the arguments when it recreates the fragment, so the fields are
        // refilled from them after a rotation as well.
        Bundle args = new Bundle();
        args.putString("firstName", firstName);
        args.putString("mobile", mobile);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_profile_data_dialog, container, false);

        editText_editProfileFirstName = view.findViewById(R.id.editText_editProfileFirstName);
        // getArguments() is null for a fragment made with the empty constructor, so this line
        // relies on newInstance having run.
        editText_editProfileFirstName.setText(getArguments().getString("firstName"));
        editText_editProfileMobile = view.findViewById(R.id.editText_editProfileMobile);
        editText_editProfileMobile.setText(getArguments().getString("mobile"));

        Button button_editProfileSave = view.findViewById(R.id.button_editProfileSave);
        button_editProfileSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Utils is updated first because the preference write below reads the values back
                // from Utils.
                Utils.setFirstName(editText_editProfileFirstName.getText().toString());
                Utils.setMobile(editText_editProfileMobile.getText().toString());

                // apply() changes the in-memory preferences at once and writes the file in the
                // background, so the click does not wait on disk.
                getActivity().getSharedPreferences("com.galsalin.passengerapp.usercreds", Context.MODE_PRIVATE).edit()
                        .putString("firstName", Utils.getFirstName())
                        .putString("mobile", Utils.getMobile())
                        .apply();

                ((ProfileActivity) getActivity()).updateUserProfileData();
                // Dismissed only after the refresh call; the host must be a ProfileActivity, or
                // the cast above throws ClassCastException.
                dismiss();
            }
        });

        Button button_editProfileCancel = view.findViewById(R.id.button_editProfileCancel);
        button_editProfileCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }
}
