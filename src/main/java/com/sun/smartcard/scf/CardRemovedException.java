package com.sun.smartcard.scf;

/**
 * The card has been removed.
 */
public class CardRemovedException extends SCFException {

    /**
     * Constructs the exception with no detail message.
     */
    public CardRemovedException() {
        // Unlike NoCardException, this reports a card that was present and left.
        super();
    }
}
