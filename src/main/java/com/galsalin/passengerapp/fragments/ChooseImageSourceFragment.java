/*
 * Shows a titled list dialog built from the image_source_array resource. A tap passes the item's
 * position and the stored request code to the ProfileActivity's dispatchTakePictureIntent. Both
 * the activity and the code must be set through the setters before the dialog is shown, because
 * neither is kept in the arguments.
 */
package com.galsalin.passengerapp.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.galsalin.passengerapp.R;
import com.galsalin.passengerapp.activities.ProfileActivity;

public class ChooseImageSourceFragment extends DialogFragment {

    ProfileActivity mActivity;
    /**
     * Stays -1 until setRequestCode is called, and is passed on unchanged.
     */
    int requestCode = -1;

    public ChooseImageSourceFragment() {
        // Required empty public constructor
    }

    public void setmActivity(ProfileActivity activity) {
        mActivity = activity;
    }

    public void setRequestCode(int _requestCode) {
        requestCode = _requestCode;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Choose Image Source")
                .setItems(R.array.image_source_array, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // If setmActivity was never called, or the fragment was recreated, a tap
                        // just closes the dialog.
                        if(mActivity != null) {
                            mActivity.dispatchTakePictureIntent(which, requestCode);
                        }
                    }
                });
        return builder.create();
    }
}
