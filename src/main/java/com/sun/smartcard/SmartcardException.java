package com.sun.smartcard;

/**
 * OCF base exception class.
 */
public class SmartcardException extends Exception {

    /**
     * Held separately from the Throwable detail message, so getMessage() returns only this field.
     */
    String message;

    /**
    * Constructs a default Smartcard Exception with no detail message.
    */
    public SmartcardException() {
        message = null;
    }

    /**
    * Constructs an Smartcard Exception with a detailed message.
    * @param msg Detailed exception message.
    */
    public SmartcardException(String msg) {
        // A null message throws NullPointerException here.
        message = new String(msg);
    }

    /**
     * Get the message string from the exception
     * @return The String message from the exception
     */

    public String getMessage() {
        return message;
    }
    /**
     * Get a string representation of this exception.
     * @return String describing this exception object.
     */
    public String toString() {
        if (message == null) {
            return super.toString();
        } else {
              // For example, "bad" gives "bad;" followed by the default Throwable description.
              return new String(message+";"+super.toString());
        }
    }
}
