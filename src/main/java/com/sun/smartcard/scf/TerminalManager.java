/*
 * Keeps one Terminal per terminal name, created on first request and reused until that terminal
 * reports itself closed or the manager closes. init must run first, since it creates the table and
 * sets the InternalTerminalManager that getTerminal uses for new terminals. close closes every
 * cached Terminal and empties the table; a second close does nothing.
 */
package com.sun.smartcard.scf;

import java.util.HashMap;
import java.util.Iterator;

class TerminalManager {
    private final Logger logger = Logger.createLogger("TerminalManager");
    private boolean isActive = false;

    private InternalTerminalManager internalTerminalManager;
    private HashMap terminals;

    /* ----------------------------------------------------------------------- */

    void activate() {
        logger.log("activate", "");
        isActive = true;
    }

    /**
     * isActive is cleared before the loop, so any terminalClosed call made while terminals close
     * returns at once and doesn't change the table under the iterator.
     */
    synchronized void close() {
        logger.log("close", "");
        if (!isActive) {
            return;
        }
        isActive = false;

        Iterator iter = terminals.values().iterator();
        while (iter.hasNext()) {
            Terminal terminal = (Terminal) iter.next();
            terminal.close();
        }
        terminals.clear();
    }

    synchronized Terminal getTerminal(String terminalName) throws InvalidStateException, CommException, InternalException, NoSuchTerminalException {
        logger.log("getTerminal", "terminalName=" + terminalName);

        // Look up in the table
        Terminal terminal = (Terminal) terminals.get(terminalName);
        if (terminal != null) {
            logger.log("getTerminal", "Terminal found: " + terminalName);
            return terminal;
        }

        // Get an internal terminal
        InternalTerminal internalTerminal = internalTerminalManager.getInternalTerminal(terminalName);

        // Create a terminal
        terminal = new Terminal();
        terminal.init(internalTerminal, this);
        terminal.activate();

        // Add this terminal to the table
        terminals.put(terminalName, terminal);

        return terminal;
    }

    void init(InternalTerminalManager internalTerminalManager) {
        logger.log("init", "");
        this.internalTerminalManager = internalTerminalManager;

        terminals = new HashMap();
    }

    /**
     * Dropping the entry makes the next getTerminal for this name build a new Terminal; after
     * close this does nothing.
     */
    synchronized void terminalClosed(String terminalName) {
        logger.log("terminalClosed", "");
        if (!isActive) {
            return;
        }
        terminals.remove(terminalName);
    }
}
