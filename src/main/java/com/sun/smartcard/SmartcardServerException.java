package com.sun.smartcard;

/**
 * The OCF server could not be reached, or its reply could not be read.
 */
public class SmartcardServerException extends SmartcardException {

    /**
     * Constructs the exception with no detail message.
     */
    public SmartcardServerException() {
        // Without a message, getMessage() returns null, so code that prints it must allow for
        // that.
        super();
    }

    /**
     * Constructs the exception with a detail message.
     * @param msg Detailed exception message.
     */
    public SmartcardServerException(String msg) {
        super(msg);
    }
}
