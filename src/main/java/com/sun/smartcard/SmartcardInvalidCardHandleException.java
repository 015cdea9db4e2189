package com.sun.smartcard;

/**
 * The card handle is not valid, because the card was removed.
 */
public class SmartcardInvalidCardHandleException extends SmartcardException {

    /**
     * Constructs the exception with no detail message.
     */
    public SmartcardInvalidCardHandleException() {
        // Raised on any use of a Card handle after its card left the reader.
        super();
    }
}
