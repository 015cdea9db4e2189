package com.sun.smartcard;

/**
 * The server's reply does not start with a status line.
 */
public class SmartcardUnknownStatusException extends SmartcardException {

    /**
     * Constructs the exception with no detail message.
     */
    public SmartcardUnknownStatusException() {
        super();
    }

    /**
     * Constructs the exception with a detail message.
     * @param msg Detailed exception message.
     */
    public SmartcardUnknownStatusException(String msg) {
        // The message is the reply's first line, for example HTTP/1.0 200 OK.
        super(msg);
    }
}
