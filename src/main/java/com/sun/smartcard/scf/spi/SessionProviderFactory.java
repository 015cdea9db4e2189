package com.sun.smartcard.scf.spi;

import com.sun.smartcard.scf.CommException;
import com.sun.smartcard.scf.InternalException;

/**
 * Creates the <code>SessionProvider</code> of each new session.
 */
public interface SessionProviderFactory {
    /**
     * @return A new, initialized <code>SessionProvider</code>.
     */
    public SessionProvider getSessionProvider() throws CommException, InternalException;
}
