package com.sun.smartcard.scf;

/**
 * No terminal is known under the name.
 */
public class NoSuchTerminalException extends SCFException {

    /**
     * Constructs the exception with a detail message.
     * @param message Detailed exception message.
     */
    public NoSuchTerminalException(String message) {
        // Declared by SessionProvider.getTerminalProvider for a terminal name it does not know.
        super(message);
    }
}
