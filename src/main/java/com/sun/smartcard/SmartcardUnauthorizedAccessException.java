package com.sun.smartcard;

/**
 * The client may not access the reader or card.
 */
public class SmartcardUnauthorizedAccessException extends SmartcardException {

    /**
     * Constructs the exception with no detail message.
     */
    public SmartcardUnauthorizedAccessException() {
        // Decoded from an OCF_UnauthorizedAccess status in the server's reply.
        super();
    }
}
