/*
 * Stand-in for the Braintree client (models.PaymentMethodNonce): not the real library.
 * The app's Braintree branches never run here; these classes only let them compile.
 */
package com.braintreepayments.api.models;

/**
 * A one-time reference to a tokenized payment method.
 */
public class PaymentMethodNonce {
    private final String nonce;

    public PaymentMethodNonce(String nonce) {
        this.nonce = nonce;
    }

    public String getNonce() {
        return nonce;
    }
}
