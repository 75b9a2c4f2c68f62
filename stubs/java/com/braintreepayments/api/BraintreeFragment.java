/*
 * Stand-in for the Braintree client (BraintreeFragment): not the real library.
 * The app's Braintree branches never run here; these classes only let them compile.
 */
package com.braintreepayments.api;

import android.app.Activity;

import com.braintreepayments.api.exceptions.InvalidArgumentException;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;

/**
 * The Braintree session of an activity. The Braintree gateway is not served here, so
 * newInstance refuses every authorization and no fragment exists.
 */
public class BraintreeFragment {
    private BraintreeFragment() {
    }

    public static BraintreeFragment newInstance(Activity activity, String authorization) throws InvalidArgumentException {
        throw new InvalidArgumentException("The Braintree gateway is not served here");
    }

    public void addListener(PaymentMethodNonceCreatedListener listener) {
    }

    public void removeListener(PaymentMethodNonceCreatedListener listener) {
    }
}
