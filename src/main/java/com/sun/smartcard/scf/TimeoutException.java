package com.sun.smartcard.scf;

/**
 * The timeout expired before what was waited for happened.
 */
public class TimeoutException extends SCFException {

    /**
     * Constructs the exception with no detail message.
     */
    public TimeoutException() {
        super();
    }
}
