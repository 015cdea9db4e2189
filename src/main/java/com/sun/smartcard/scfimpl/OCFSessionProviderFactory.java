package com.sun.smartcard.scfimpl;

import com.sun.smartcard.scf.CommException;
import com.sun.smartcard.scf.InternalException;
import com.sun.smartcard.scf.spi.SessionProvider;
import com.sun.smartcard.scf.spi.SessionProviderFactory;

/**
 * The default <code>SessionProviderFactory</code>: each session works through
 * its own connection to the OCF server.
 */
public class OCFSessionProviderFactory implements SessionProviderFactory {

    public SessionProvider getSessionProvider() throws CommException, InternalException {
        // A new provider on every call, so no two sessions share a connection.
        OCFSessionProvider sessionProvider = new OCFSessionProvider();
        // init runs before the provider is returned, so callers never get an uninitialized one.
        // Its exceptions pass straight to the caller.
        sessionProvider.init();
        return sessionProvider;
    }
}
