/*
 * Stand-in for the Braintree drop-in UI (DropInResult): not the real library.
 * The app's Braintree branches never run here; these classes only let them compile.
 */
package com.braintreepayments.api.dropin;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What the drop-in payment screen returns under EXTRA_DROP_IN_RESULT; never made here.
 */
public class DropInResult implements Parcelable {
    public static final String EXTRA_DROP_IN_RESULT = "com.braintreepayments.api.dropin.EXTRA_DROP_IN_RESULT";

    private DropInResult() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
