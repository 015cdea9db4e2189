package com.sun.smartcard;

/**
 * The PIN given does not match the card's PIN.
 */
public class SmartcardVerifyErrorException extends SmartcardException {

    /**
     * Constructs the exception with no detail message.
     */
    public SmartcardVerifyErrorException() {
        // Raised by changePin when the old PIN given is wrong.
        super();
    }
}
