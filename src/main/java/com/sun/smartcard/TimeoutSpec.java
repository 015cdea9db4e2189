package com.sun.smartcard;

/**
 * Defines the period of time to wait for a length of time or to not block.
 */
public class TimeoutSpec {
    /**
     * Do not block waiting for an event.
     */
    public final static int NO_BLOCK = 0x1;
    /**
     * Only NO_BLOCK is defined; when it is set the timeout value is bypassed.
     */
    private int flags;
    /**
     * Zero means wait without limit unless NO_BLOCK is set.
     */
    private int timeout;

    /**
     * Creates a TimeoutSpec with the default timeout of no timeout
     * having to wait for an unlimited time for an action to complete.
     */
    public TimeoutSpec() {
        flags = 0x0;
        timeout = 0x0;
    }
    /**
     * Creates a TimeoutSpec with the specified flags and timeout.
     * @param flags     NO_BLOCK which bypasses the timeout.
     * @param timeout   The length of time to wait or 0 for never.
     */
    public TimeoutSpec(int flags, int timeout) {
        this.flags = flags;
        this.timeout = timeout;
    }

    /**
     * Return the flags from the TimeoutSpec.
     * @return  flags The flags of this TimeoutSpec.
     */
    public int getFlags() {
        return flags;
    }
    /**
     * Returns the timeout length.
     * @return  timeout The period of time to block or 0 if wait for ever
     */
    public int getTimeout() {
        return timeout;
    }

    /**
     * Returns a string in the format: <code>flags</code>\n<code>timeout</code>
     * @return flags + "\n" + timeout
     */
    public String toString () {
        return new String(flags+"\n"+timeout);
    }
}
