/*
 * Stand-in for the Braintree client (interfaces.PaymentMethodNonceCreatedListener): not the real
 * library. The app's Braintree branches never run here; these classes only let them compile.
 */
package com.braintreepayments.api.interfaces;

import com.braintreepayments.api.models.PaymentMethodNonce;

/**
 * Told each nonce that a BraintreeFragment makes.
 */
public interface PaymentMethodNonceCreatedListener {
    void onPaymentMethodNonceCreated(PaymentMethodNonce paymentMethodNonce);
}
