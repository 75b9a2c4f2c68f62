/*
 * Stand-in for Stripe's Android client (TokenCallback): not the real library.
 */
package com.stripe.android;

import com.stripe.android.model.Token;

/**
 * Told on the main thread whether Stripe.createToken made a token.
 */
public interface TokenCallback {
    void onSuccess(Token token);

    void onError(Exception error);
}
