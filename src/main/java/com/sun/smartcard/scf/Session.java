package com.sun.smartcard.scf;

import com.sun.smartcard.scf.spi.SessionProvider;
import com.sun.smartcard.scf.spi.SessionProviderFactory;
import com.sun.smartcard.util.GetEnv;

/**
 * <p>A Session represents a series of interactions between different terminals
 * and their cards.
 *
 * <p>All instance methods in this class throw {@link InvalidStateException}
 * if the <code>Session</code> is closed.
 *
 * @see Terminal
 * @see Card
 * @see com.sun.smartcard.scfimpl
 */
public class Session {
    
    /**
     * Names all terminals.
     */
    public static final String INFO_TERMINAL_NAMES = "terminalnames";

    /**
     * Maximum timeout value in milliseconds.
     */
    static final int TIMEOUT_MAX = Terminal.TIMEOUT_MAX;
    
    /**
     * Name of default <code>SessionProviderFactory</code>.
     */
    private static final String DEFAULT_FACTORY =
        "com.sun.smartcard.scfimpl.OCFSessionProviderFactory";

    /**
     * <code>SessionProviderFactory</code> used to get <code>SessionProvider</code>
     */
    private static SessionProviderFactory factory;

    private final Logger logger;
    private boolean isActive = false;
    private TerminalManager terminalManager;
    private InternalTerminalManager internalTerminalManager;
    private SessionProvider sessionProvider;
    private SessionInfo sessionInfo = null;


    /**
     * <p>The only allowable constructor.
     */
    private Session() {
        logger = Logger.createLogger("Session");
    }


    /**
     * <p>Activates this <code>Session</code>.
     */
    void activate() {
        this.isActive = true;
    }

	 
	/**
     * <p>Closes this <code>Session</code>.
     *
     */
    public void close() {
        logger.log("close", "");
        if (!isActive) {
            return;
        }
        // Clearing this first makes later calls throw InvalidStateException, and a second close
        // returns at once.
        this.isActive = false;
        // Terminals are closed before the internal terminals, so Terminal listeners receive
        // EVENT_TERMINALCLOSED before the monitoring threads stop. The provider is closed last.
        terminalManager.close();
        internalTerminalManager.close();
        this.sessionProvider.close();
    }


   /**
     * Provides access to information about this Session.
     *
     * @param key information identifier
     * @return information specified by key
     *
     * @exception InvalidStateException The Session is closed.
     * @exception InternalException A system error occurred.
     * @exception CommException A communication error occurred.
     */
    public Object getInfo(String key)
    throws InvalidStateException, CommException, InternalException {
        verifyState();
        return this.sessionInfo.get(key);
    }


    /**
     * <p>Creates a new <code>Session</code>.
     *
     * @return A new <code>Session</code>.
     *
     * @exception CommException Cannot communicate with the smart card
     * hardware.
     * @exception InternalException The session provider factory
     * could not be loaded or instantiated.
     *
     * @see #close
     */
    public static Session getSession()
    throws CommException, InternalException {

        // The factory is cached in a static field and shared by every Session. The check is not
        // synchronized, so concurrent first calls can each create a factory.
        if (factory == null) {
            // The system property overrides the default factory class.
            String factoryName = System.getProperty("com.sun.smartcard.scf.sessionfactory");
            if (factoryName == null) {
                factoryName = DEFAULT_FACTORY;
            }
            try {
                // Obtain the token used to get the SessionProvider.
                factory = (SessionProviderFactory) Class.forName(factoryName).newInstance();

            } catch (ClassNotFoundException cnfe) {
                // All reflective load failures are reported as InternalException, keeping only the
                // message.
                throw new InternalException(cnfe.getMessage());
            } catch (InstantiationException ie) {
                throw new InternalException(ie.getMessage());
            } catch (IllegalAccessException iae) {
                throw new InternalException(iae.getMessage());
            }
        }

        // Got the factory; get the SessionProvider.
        Session result = new Session();
        // Activation follows init, so the session only becomes usable once its managers exist.
        result.init(factory.getSessionProvider());
        result.activate();
        return result;
    }


    /**
     * <p>Gets a <code>Terminal</code> object.
     *
     * @param terminalName The name of the terminal to be opened.
     * If terminalName is null, the value of the ENV variable
     * SCF_DEFAULT_TERMINAL is used.  If ENV variable SCF_DEFAULT_TERMINAL
     * is null, the first available terminal is used.
     *
     * @return A new <code>Terminal</code> object for the
     * specified terminalName, or for the default terminal
     * if terminalName is null
     * 
     * @exception InvalidStateException The Session is closed.
     * @exception InternalException A system error occurred.
     * @exception CommException A communication error occurred.
     * @exception NoSuchTerminalException No terminal under the
     * specified name.
     */
    public Terminal getTerminal(String terminalName)
    throws InvalidStateException, CommException, InternalException, 
    NoSuchTerminalException {
        logger.log("getTerminal", "");
        verifyState();
         // The name is resolved in order: the given name, then the SCF_DEFAULT_TERMINAL
         // environment variable, then the first reported terminal.
         if (terminalName == null) {
            final String SCF_DEFAULT_TERMINAL = "SCF_DEFAULT_TERMINAL";
            terminalName = GetEnv.getEnv(SCF_DEFAULT_TERMINAL);
            if (terminalName == null) {
                String[] terminalNames =
                    (String[])getInfo(Session.INFO_TERMINAL_NAMES);
                // An empty list of terminal names is reported as NoSuchTerminalException rather
                // than as an index error.
                if (terminalNames.length == 0) { 
                    throw new NoSuchTerminalException("No terminals available."); 
                } else { 
                    terminalName = terminalNames[0];
                }
            }
        }
        return terminalManager.getTerminal(terminalName);
    }


    /**
     * <p>Initializes this <code>Session</code>.
     *
     * @param sessionProvider Provides all access to the OpenCard Framework.
     */
    private void init(SessionProvider sessionProvider){

        // The session stays inactive until getSession calls activate.
        isActive = false;
        this.sessionProvider = sessionProvider;
        internalTerminalManager = new InternalTerminalManager();
        internalTerminalManager.init(this.sessionProvider);
        // The internal manager is active before the TerminalManager that wraps it is created.
        internalTerminalManager.activate();
        terminalManager = new TerminalManager();
        terminalManager.init(internalTerminalManager);
        terminalManager.activate();
        sessionInfo = new SessionInfo();
        sessionInfo.init(this.sessionProvider);
    }


    /**
     * <p>Verifies that this <code>Session</code> is active.
     *
     * @exception InvalidStateException The Session is closed.
     */
    private void verifyState() throws InvalidStateException {
        if (!isActive) {
            throw new InvalidStateException();
        }
    } 
}
