/*
 * Stand-in for the Braintree client (Card): not the real library.
 * The app's Braintree branches never run here; these classes only let them compile.
 */
package com.braintreepayments.api;

import com.braintreepayments.api.models.CardBuilder;

/**
 * Card tokenization through a BraintreeFragment, which cannot exist here (see newInstance).
 */
public class Card {
    private Card() {
    }

    public static void tokenize(BraintreeFragment fragment, CardBuilder cardBuilder) {
        throw new UnsupportedOperationException("The Braintree gateway is not served here");
    }
}
