package com.sun.smartcard.util;

public class GetEnv {

    /**
     * Returns the value of the environment variable, or null when it is not set.
     */
    public static String getEnv(String name) {
        // System.getenv throws NullPointerException for a null name, and returns null for an unset
        // one.
        return System.getenv(name);
    }
}
