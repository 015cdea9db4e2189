package com.sun.smartcard;

/**
 * The server reported a status that has no exception class.
 */
public class SmartcardUnknownException extends SmartcardException {

    /**
     * Constructs the exception with no detail message.
     */
    public SmartcardUnknownException() {
        super();
    }

    /**
     * Constructs the exception with a detail message.
     * @param msg Detailed exception message.
     */
    public SmartcardUnknownException(String msg) {
        // The message is the unmatched status, for example OCF_NoSuchThing from the reply.
        super(msg);
    }
}
