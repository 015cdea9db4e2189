package com.sun.smartcard;

/**
 * A value of a type that the protocol does not know was sent or received.
 */
public class SmartcardUnknownObjectException extends SmartcardException {

    /**
     * Constructs the exception with no detail message.
     */
    public SmartcardUnknownObjectException() {
        super();
    }

    /**
     * Constructs the exception with a detail message.
     * @param msg Detailed exception message.
     */
    public SmartcardUnknownObjectException(String msg) {
        // The message names the offending reply key or class, e.g. handle or java.lang.Double.
        super(msg);
    }
}
