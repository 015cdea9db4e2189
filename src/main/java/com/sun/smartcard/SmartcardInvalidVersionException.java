package com.sun.smartcard;

/**
 * The version string of the client is invalid.
 */
public class SmartcardInvalidVersionException extends SmartcardException {

    /**
     * Constructs the exception with no detail message.
     */
    public SmartcardInvalidVersionException() {
        // Raised by the Smartcard constructor for versions such as "0" or "abc".
        super();
    }
}
