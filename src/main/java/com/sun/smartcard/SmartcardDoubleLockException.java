package com.sun.smartcard;

/**
 * The client already holds the lock of the card.
 */
public class SmartcardDoubleLockException extends SmartcardException {

    /**
     * Constructs the exception with no detail message.
     */
    public SmartcardDoubleLockException() {
        // Raised when a client locks a card it already holds locked.
        super();
    }
}
