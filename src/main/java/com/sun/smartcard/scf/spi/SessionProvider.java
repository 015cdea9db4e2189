package com.sun.smartcard.scf.spi;

import com.sun.smartcard.scf.CommException;
import com.sun.smartcard.scf.InternalException;
import com.sun.smartcard.scf.InvalidStateException;
import com.sun.smartcard.scf.NoSuchTerminalException;

/**
 * The low-level interface to a session.
 */
public interface SessionProvider {
    /**
     * Ends the session and releases what it holds.
     */
    public void close();

    /**
     * @return The names of all terminals.
     */
    public String[] getTerminalNames() throws InvalidStateException, CommException, InternalException;

    /**
     * @return The low-level terminal object of the named terminal.
     */
    public TerminalProvider getTerminalProvider(String terminalName) throws InvalidStateException, CommException, InternalException, NoSuchTerminalException;
}
