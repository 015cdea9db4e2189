package com.sun.smartcard;

/**
 * The property is not defined.
 */
public class SmartcardNoSuchPropertyException extends SmartcardException {

    /**
     * Constructs the exception with no detail message.
     */
    public SmartcardNoSuchPropertyException() {
        // Raised, e.g., by getClientProperty on a deleted name or getTerminalInfo.
        super();
    }
}
