/*
 * Stand-in for Stripe's Android client (model.Token): not the real library.
 */
package com.stripe.android.model;

/**
 * A single-use card token as the token API returned it.
 */
public final class Token {
    private final String id;

    public Token(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
