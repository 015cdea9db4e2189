package com.sun.smartcard;

/**
 * The reader is not known to the server.
 */
public class SmartcardReaderNotSupportedException extends SmartcardException {

    /**
     * Constructs the exception with no detail message.
     */
    public SmartcardReaderNotSupportedException() {
        // Raised when a reader spec names a reader that is not configured.
        super();
    }
}
