/*
 * Wraps one OCF Smartcard session, opened by init, and hands out an OCFTerminalProvider per
 * terminal name, all sharing that session. init must run before the other methods; close calls
 * cleanup on the session.
 */
package com.sun.smartcard.scfimpl;

import com.sun.smartcard.Smartcard;
import com.sun.smartcard.SmartcardException;
import com.sun.smartcard.scf.CommException;
import com.sun.smartcard.scf.InternalException;
import com.sun.smartcard.scf.InvalidStateException;
import com.sun.smartcard.scf.spi.SessionProvider;
import com.sun.smartcard.scf.spi.TerminalProvider;

import java.util.Enumeration;
import java.util.LinkedList;

class OCFSessionProvider implements SessionProvider {
    private Smartcard ocfSmartcard = null;

    /* -----------------------------------------------------------------------*/

   public void close() {
        ocfSmartcard.cleanup();
    }

    public String[] getTerminalNames() throws InvalidStateException, CommException, InternalException {
        LinkedList l = new LinkedList();

        Enumeration e = null;
        try {
            e =ocfSmartcard.readersConfigured();
        } catch (SmartcardException ocfe) {
            OCFExceptionHandler.convertCommonOCFException(ocfe);
        }
        // convertCommonOCFException always throws, so this loop runs only when readersConfigured
        // succeeded.
        while (e.hasMoreElements()) {
            l.addLast(e.nextElement());
        }
        return (String[]) l.toArray(new String[0]);
    }

    /**
     * A new provider is made on every call; nothing is cached here.
     */
    public TerminalProvider getTerminalProvider(String terminalName) {
        OCFTerminalProvider terminalProvider = new OCFTerminalProvider();
        terminalProvider.init(terminalName, ocfSmartcard);
        return terminalProvider;
    }

    void init() throws CommException, InternalException {
        try {
            ocfSmartcard = new Smartcard("scf");
        } catch (SmartcardException ocfe) {
            try {
                // An invalid client handle is swallowed, leaving ocfSmartcard null; CommException
                // and InternalException still reach the caller.
                OCFExceptionHandler.convertCommonOCFException(ocfe);
            } catch (InvalidStateException ise) {
                // InvalidStateException is ignored here
            }
        }
    }
}
