package com.sun.smartcard.scf;

/**
 * No card is present in the terminal.
 */
public class NoCardException extends SCFException {

    /**
     * Constructs the exception with no detail message.
     */
    public NoCardException() {
        // Unlike CardRemovedException, this says the terminal holds no card at all.
        super();
    }
}
