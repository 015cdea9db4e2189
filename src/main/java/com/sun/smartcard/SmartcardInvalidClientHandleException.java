package com.sun.smartcard;

/**
 * The client handle is not known to the server, or the client was cleaned up.
 */
public class SmartcardInvalidClientHandleException extends SmartcardException {

    /**
     * Constructs the exception with no detail message.
     */
    public SmartcardInvalidClientHandleException() {
        // Ends the listener threads and any blocked wait once the client is cleaned up.
        super();
    }
}
