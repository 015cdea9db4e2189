package com.sun.smartcard.scf;

/**
 * The base of the exceptions that the SCF API throws.
 */
public class SCFException extends Exception {

    /**
     * Constructs an SCFException with no detail message.
     */
    public SCFException() {
        // Catching this type catches every SCF exception, timeouts and communication errors
        // included.
        super();
    }

    /**
     * Constructs an SCFException with a detail message.
     * @param message Detailed exception message.
     */
    public SCFException(String message) {
        super(message);
    }
}
