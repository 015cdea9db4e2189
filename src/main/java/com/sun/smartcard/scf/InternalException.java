package com.sun.smartcard.scf;

/**
 * A system error occurred.
 */
public class InternalException extends SCFException {

    /**
     * Constructs the exception with a detail message.
     * @param message Detailed exception message.
     */
    public InternalException(String message) {
        // Only a message constructor exists, so every throw must supply a description.
        super(message);
    }
}
