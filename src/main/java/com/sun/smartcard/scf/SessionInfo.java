package com.sun.smartcard.scf;

import com.sun.smartcard.scf.spi.SessionProvider;

/**
 * <p>Provides access to information about the {@link Session}.
 * This information may change over time and is looked up
 * on demand based on the key provided to {@link #get}.
 *
 * <p>The types of information that are supported
 * correspond to the <code>String</code> constants
 * of this <code>SessionInfo</code> class.
 */
class SessionInfo {
    /**
     * Holds the same value as Session.INFO_TERMINAL_NAMES, so either constant selects this key.
     */
    static final String INFO_TERMINAL_NAMES = "terminalnames";

    SessionProvider sessionProvider;

    /**
     * <p>Returns information about this Session.
     *
     * @param key information identifier
     *
     * @return information requested, null if information does not exist.
     *
     * @exception InvalidStateException The Session is closed.
     * @exception InternalException A system error occurred.
     * @exception CommException A communication error occurred.
     */
    Object get(String key)
    throws InvalidStateException, CommException, InternalException {         
        // only one type of info available
        if (key.equals(INFO_TERMINAL_NAMES)) {
            return sessionProvider.getTerminalNames();
        }
        // Unknown keys return null rather than throwing.
        return null;
    }


    /**
     * <p>Initializes this <code>SessionInfo</code>.
     *
     * @param sessionProvider Provides all access to the OpenCard Framework.
     */
    void init(SessionProvider sessionProvider) {
        this.sessionProvider = sessionProvider;
    }
}
