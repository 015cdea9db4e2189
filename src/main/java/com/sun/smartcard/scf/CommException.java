package com.sun.smartcard.scf;

/**
 * A communication error occurred.
 */
public class CommException extends SCFException {

    /**
     * Constructs the exception with a detail message.
     * @param message Detailed exception message.
     */
    public CommException(String message) {
        // Only a message constructor exists, so every throw must describe the failure.
        super(message);
    }
}
