package com.sun.smartcard;

/**
 * No card is present.
 */
public class SmartcardNoCardException extends SmartcardException {

    /**
     * Constructs the exception with no detail message.
     */
    public SmartcardNoCardException() {
        // Raised by a non-blocking wait when the reader holds no card.
        super();
    }
}
