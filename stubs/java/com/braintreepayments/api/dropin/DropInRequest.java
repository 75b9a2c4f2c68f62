/*
 * Stand-in for the Braintree drop-in UI (DropInRequest): not the real library.
 * The app's Braintree branches never run here; these classes only let them compile.
 */
package com.braintreepayments.api.dropin;

import android.content.Context;
import android.content.Intent;

/**
 * Asks for the drop-in payment screen, which is not installed here.
 */
public class DropInRequest {
    private String clientToken;

    public DropInRequest clientToken(String clientToken) {
        this.clientToken = clientToken;
        return this;
    }

    public Intent getIntent(Context context) {
        throw new UnsupportedOperationException("The Braintree drop-in screen is not installed here");
    }
}
