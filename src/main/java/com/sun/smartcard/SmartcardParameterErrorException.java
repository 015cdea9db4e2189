package com.sun.smartcard;

/**
 * A parameter of the call is missing or invalid.
 */
public class SmartcardParameterErrorException extends SmartcardException {

    /**
     * Constructs the exception with no detail message.
     */
    public SmartcardParameterErrorException() {
        // Raised, for example, when deleteProperty is given a null name.
        super();
    }
}
