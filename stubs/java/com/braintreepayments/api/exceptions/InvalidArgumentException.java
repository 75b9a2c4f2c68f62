/*
 * Stand-in for the Braintree client (exceptions.InvalidArgumentException): not the real library.
 * The app's Braintree branches never run here; these classes only let them compile.
 */
package com.braintreepayments.api.exceptions;

/**
 * Thrown when a Braintree fragment cannot be made with the given authorization.
 */
public class InvalidArgumentException extends Exception {
    public InvalidArgumentException(String message) {
        super(message);
    }
}
