package com.sun.smartcard;

/**
 * The wait ended before what it waited for happened.
 */
public class SmartcardTimeoutException extends SmartcardException {

    /**
     * Constructs the exception with no detail message.
     */
    public SmartcardTimeoutException() {
        // Raised when a timed card wait or a card lock wait runs out.
        super();
    }
}
