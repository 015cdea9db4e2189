package com.sun.smartcard.scf;

import com.sun.smartcard.scf.spi.SessionProvider;

import java.util.HashMap;
import java.util.Iterator;

/**
 * <p>Manages <code>InternalTerminal</code> objects.
 *
 * @see InternalTerminal
 */
class InternalTerminalManager {

    private final Logger logger;
    /**
     * This stays false until activate runs; init also clears it.
     */
    private boolean isActive = false;
    private SessionProvider sessionProvider;
    private HashMap openTerminals;



    /**
     * Constructor.
     */
    InternalTerminalManager() {        
        logger = Logger.createLogger("InternalTerminalManager");
    }

    /*
     * <p>Activates this <code>InternalTerminalManager</code>.
     */
    void activate() {
        isActive = true;
    }


    /**
     * <p>Closes this <code>InternalTerminalManager</code>.
     */
    synchronized void close() {
        logger.log("close", "");
        // Close only has an effect on an active manager, so a second call is a no-op.
        if (!isActive) {
            return;
        }
        this.isActive = false;
        Iterator iter = this.openTerminals.values().iterator();
        while (iter.hasNext()) {
            InternalTerminal internalTerminal = (InternalTerminal)iter.next();
            internalTerminal.close();
        }
        // Any later getInternalTerminal call throws InvalidStateException.
        this.openTerminals = null;
    }


   /**
    * <p>Gets an <code>InternalTerminal</code> object by name.
    * The terminal is opened the first time a specific 
    * <code>InternalTerminal</code> is requested.  A specific
    * <code>InternalTerminal</code> 
    * object is instantiated only once
    * per <code>Session</code>.  Subsequent calls for the
    * same <code>InternalTerminal</code> return the same
    * <code>InternalTerminal</code> object.
    *
    * @param terminalName The name of the <code>InternalTerminal</code>
    * object to be returned.
    *
    * @return the requested <code>InternalTerminal</code> object.
    *
    * @see InternalTerminal
    */
    synchronized InternalTerminal getInternalTerminal(String terminalName) 
    throws InvalidStateException, CommException, InternalException, 
    NoSuchTerminalException {

        logger.log("getInternalTerminal", "");
        if (!isActive) {
            throw new InvalidStateException();
        }
        InternalTerminal result = null;
        InternalTerminal internalTerminal = null;
        // This holds the map lock across creation, so concurrent requests for the same name share
        // one terminal. Slow provider setup blocks lookups of every other name until it finishes.
        synchronized(this.openTerminals) {
            result = (InternalTerminal)this.openTerminals.get(terminalName);
            if (result == null) {
                // Create the terminal.
                internalTerminal = new InternalTerminal();
                // If init throws, nothing is added to the map and the next call tries again.
                internalTerminal.init(terminalName, 
                    sessionProvider.getTerminalProvider(terminalName));

                // The terminal is activated before it is published, so callers never receive a
                // terminal that is not yet monitoring.
                internalTerminal.activate();
                // Add to the hash map.
                this.openTerminals.put(terminalName, internalTerminal);
                result = internalTerminal;
            }
        }
        return result;
    }


    /**
     * <p>Initializes this <code>InternalTerminalManager</code>.</p>
     *
     * @param sessionProvider Used to access the terminals.
     */
    void init(SessionProvider sessionProvider) {

        logger.log("init", "");
        this.isActive = false;
        this.sessionProvider = sessionProvider;
        this.openTerminals = new HashMap();
    }
}
