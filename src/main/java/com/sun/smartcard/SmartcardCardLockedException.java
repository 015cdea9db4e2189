package com.sun.smartcard;

/**
 * Another client holds the lock of the card.
 */
public class SmartcardCardLockedException extends SmartcardException {

    /**
     * Constructs the exception with no detail message.
     */
    public SmartcardCardLockedException() {
        // Raised when another client holds the lock, e.g. on unlock or PIN check.
        super();
    }
}
