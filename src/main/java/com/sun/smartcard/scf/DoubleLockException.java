package com.sun.smartcard.scf;

/**
 * The card is already locked through this Card object.
 */
public class DoubleLockException extends SCFException {

    /**
     * Constructs the exception with no detail message.
     */
    public DoubleLockException() {
        // Distinct from CardLockedException, where another application holds the lock.
        super();
    }
}
