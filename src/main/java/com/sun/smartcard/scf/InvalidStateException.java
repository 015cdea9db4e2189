package com.sun.smartcard.scf;

/**
 * The Session, Terminal or Card is closed.
 */
public class InvalidStateException extends SCFException {

    /**
     * Constructs the exception with no detail message.
     */
    public InvalidStateException() {
        // Carries no message, so the exception does not say which object was closed.
        super();
    }
}
