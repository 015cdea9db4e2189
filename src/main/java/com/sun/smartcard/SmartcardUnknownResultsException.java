package com.sun.smartcard;

/**
 * The server returned no result, or a result that cannot be read.
 */
public class SmartcardUnknownResultsException extends SmartcardException {

    /**
     * Constructs the exception with no detail message.
     */
    public SmartcardUnknownResultsException() {
        // Raised, for example, when card services are asked for an unconfigured card type.
        super();
    }
}
