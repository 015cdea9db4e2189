package com.sun.smartcard.scf;

/**
 * The card is locked by another application.
 */
public class CardLockedException extends SCFException {

    /**
     * Constructs the exception with no detail message.
     */
    public CardLockedException() {
        // Distinct from DoubleLockException, which covers a second lock through one Card.
        super();
    }
}
