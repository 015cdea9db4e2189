package com.sun.smartcard.scf;

/**
 * A Terminal.
 *
 * <p>This class reports insertion and removal of cards in the
 * associated terminal. It provides access to the inserted card.
 *
 * This class provides access to information about the <code>Terminal</code>.
 * 
 * <p>All instance methods in this class throw {@link InvalidStateException}
 * if the Terminal is closed.
 *
 * @see Session
 * @see Card
 * @see com.sun.smartcard.scfimpl 
 */
public class Terminal {

    /**
     * Name of the terminal.
     */
    public static final String INFO_NAME = "name";

    /**
     * Type of the terminal.  This is reported by the underlying 
     * CardChannel.
     */
    public static final String INFO_TYPE = "type";

    /**
     * Device address of the terminal.
     */
    public static final String INFO_DEVICE = "address";

    /**
     * A card has been inserted into the terminal.
     *
     * <p>Applications may call Terminal.waitForCardPresent
     * to simulate this event.
     */
    public static final int EVENT_CARDINSERTED = 0x01;

    /**
     * A card has been removed from the terminal.
     * <p>Outstanding open Cards are automatically closed.
     *
     * Applications may call Terminal.waitForCardAbsent
     * to simulate this event.
     *
     * @see Card#lock
     */
    public static final int EVENT_CARDREMOVED = 0x02;

    /**
     * An error has occurred communicating with the terminal.
     * To continue, {@link Session#getTerminal} needs to be called again.
     */
    public static final int EVENT_COMMUNICATIONERROR = 0x08;

    /**
     * This <code>Terminal</code> object has been closed.
     * Any subsequent operations on this <code>Terminal</code>
     * object throw {@link InvalidStateException}.
     *
     * The code <code>Session.getTerminal(terminalName)</code> may
     * be called again, but it may not return the same terminal
     * object from the previous call to <code>getTerminal</code>.
     * This event does <b>not</b> indicate a terminal
     * problem.
     *
     * @see Session#close
     */
    public static final int EVENT_TERMINALCLOSED = 0x04;

    /**
     * The card has been reset.
     */
    public static final int EVENT_CARDRESET = 0x10;

    /**
     * A card is currently inserted.
     * 
     * <p>This pseudo-event is sent any time a new listener
     * is added with a mask that contains this value, provided
     * a card is currently inserted.
     *
     * @see Card#lock
     */
    public static final int EVENT_CARDPRESENT = 0x20;

    /**
     * No card is currently inserted.
     * 
     * <p>This pseudo-event is sent any time a new listener
     * is added with a mask that contains this value and
     * a card is not currently inserted.
     */
    public static final int EVENT_CARDABSENT = 0x40;

    /**
     * All event listener notifications. This can be used
     * to listen for all of the events reported, including
     * the <code>EVENT_CARDPRESENT</code> and
     * <code>EVENT_CARDABSENT</code> pseudo-events.
     */
    public static final int EVENT_ALL = EVENT_CARDINSERTED 
                                        | EVENT_CARDREMOVED
                                        | EVENT_TERMINALCLOSED
                                        | EVENT_COMMUNICATIONERROR
                                        | EVENT_CARDRESET
                                        | EVENT_CARDPRESENT
                                        | EVENT_CARDABSENT;
    /**
     * Maximum timeout value in milliseconds.
     */
    public static final int TIMEOUT_MAX = 2147483;

    /**
     * False from construction until activate; once close clears it, it is never set again.
     */
    private boolean isActive;
    private TerminalManager terminalManager;
    private TerminalInfo terminalInfo;
    private TerminalEventDispatcher eventDispatcher;
    private CardManager cardManager;
    private CardPresenceMonitor cardPresenceMonitor;
    private final Logger logger;


    /**
     * Constructor.
     */
    Terminal() {
        isActive = false;
        logger = Logger.createLogger("Terminal");
    }


    /**
     * <p>Activates this <code>Terminal</code>.
     */
    void activate() {
        logger.log("activate", "");
        // The shared components are activated before this flag is set, so no public method runs
        // against components that are not yet active.
        this.cardManager.activate();
        this.cardPresenceMonitor.activate();
        this.eventDispatcher.activate();
        this.isActive = true;
    }


    /**
     * Adds a {@link TerminalEventListener} to the Terminal.
     *
     * Each listener is given a unique set of events
     * based on the {@link #addEventListener} eventMask parameter.
     * It is possible for event notification to occur twice
     * if an application closes a terminal during the processing of a 
     * {@link #EVENT_CARDREMOVED} or
     * {@link #EVENT_CARDINSERTED}
     * event for that terminal.
     *
     * @param terminalEventListener 
     * {@link TerminalEventListener} that processes the events.
     *
     * @param eventMask The events that the listener receives. These events 
     * may be <code>OR</code>'d together.
     * If EVENT_CARDPRESENT or EVENT_CARDABSENT are specified, 
     * one of the corresponding events is sent to the listener 
     * at the time of the call to this method.
     *
     * @exception InvalidStateException The Terminal is closed.
     *
     * @see TerminalEventListener
     * @see #removeEventListener
     */
    public void addEventListener(TerminalEventListener terminalEventListener, int eventMask)
    throws InvalidStateException {
            logger.log("addEventListener", "");
        verifyState();
        // Any bit outside EVENT_ALL, which is 0x7F, is rejected. For example, a mask of 0x80
        // throws.
        if ((eventMask & ~EVENT_ALL) != 0) {
            throw new IllegalArgumentException("Invalid event mask.");
        }
        if (terminalEventListener == null) {
            throw new IllegalArgumentException("Listener cannot be null.");
        }
        // The listener is added and its initial state event dispatched in one call, so no state
        // change can slip between the two.
        eventDispatcher.addEventListenerAndDispatchInitialStateEvent(
            terminalEventListener, eventMask);
    }


    /**
     * <p>Closes this <code>Terminal</code> and the current
     * <code>Card</code>, which unlocks it if necessary.
     */
    public void close() {
        logger.log("close", "");
        if (isActive) {
            isActive = false; 
            // The current Card is closed first, which releases its lock, before waiting threads
            // are woken.
            cardManager.passivate();
            // This wakes the threads in waitForCardPresent and waitForCardAbsent; their second
            // verifyState then throws InvalidStateException.
            cardPresenceMonitor.passivate();
            terminalManager.terminalClosed(terminalInfo.getName());
            // Listeners are notified before the dispatcher is passivated, so they still receive
            // this last event.
            eventDispatcher.notifyListeners(EVENT_TERMINALCLOSED);
            eventDispatcher.passivate();
        }
    }
    


    /**
     * <p>Gets the {@link Card} associated with this 
     * <code>Terminal</code>.
     *
     * <p>A <code>Card</code> associated with the <code>Terminal</code>
     * remains the same until the card is removed.  Once the current
     * card is removed, another call to <code>getCard</code>
     * returns a <code>Card</code> object for the next card.
     *
     * <p>After removing the current card (and getting a new card reference),
     * the old card reference becomes inactive, calls to its methods fail
     * with {@link InvalidStateException}.
     *
     * @return A <code>Card</code> object that represents the current
     * card in the terminal.  
     *
     * @exception InvalidStateException the Terminal is closed.
     * @exception NoCardException a Card is not present.
     */
    public Card getCard() 
    throws InvalidStateException, NoCardException {
        logger.log("getCard", "");
        this.verifyState();
        // The result can be null if the CardManager is not active.
        return cardManager.getCard();
    }


    /** 
     * <p>Returns information about this Terminal.
     *
     * @param type Type of information.
     *
     * @return the requested information.
     *
     * @exception InvalidStateException The Terminal is closed.
     * @exception InternalException A system error occurred.
     * @exception CommException A communication error occurred.
     *
     * @see #INFO_NAME
     * @see #INFO_TYPE
     * @see #INFO_DEVICE
     */
    public Object getInfo(String type)
    throws InvalidStateException, CommException, InternalException {
        logger.log("getInfo", "");
        this.verifyState();
        if (type == null) {
            throw new IllegalArgumentException("Key cannot be null.");
        }
        return terminalInfo.get(type);
    }


    /**
     * <p>Initializes this <code>Terminal</code>.
     */
    void init(InternalTerminal internalTerminal, TerminalManager terminalManager) {

        logger.log("init", "");
        this.terminalManager = terminalManager;
        this.cardManager = internalTerminal.getCardManager();
        this.cardPresenceMonitor = internalTerminal.getCardPresenceMonitor();
        this.eventDispatcher = internalTerminal.getTerminalEventDispatcher();
        // The shared dispatcher now records this Terminal as its owner.
        this.eventDispatcher.setOwner(this);
        this.terminalInfo = internalTerminal.getTerminalInfo();
    }


    /**
     * Removes a TerminalEventListener from the Terminal.
     *
     * @param terminalEventListener that receives notifications.
     * This must match an existing listener added by
     * {@link #addEventListener}.  A null value is ignored.
     *
     * @see TerminalEventListener
     * @see #addEventListener
     *
     * @exception InvalidStateException The Terminal is closed.
     */
    public void removeEventListener(TerminalEventListener terminalEventListener) 
    throws InvalidStateException {
        logger.log("removeEventListener", "");
        this.verifyState();
        if (terminalEventListener == null) {
            return;
        }
        this.eventDispatcher.removeEventListener(terminalEventListener);
    }

    /**
     * <p>Verifies that this <code>Terminal</code> is active.
     */
    private void verifyState() throws InvalidStateException {
        if (!isActive) {
            throw new InvalidStateException();
        }
    }


    /**
     * Waits for the Card to be removed from the terminal.
     *
     * @param timeout Maximum time (in milliseconds) to wait for
     * completion.  A value of 0 (zero) or less only checks the
     * current state.
     *
     * @see Card#waitForCardRemoved
     * @see TerminalEventDispatcher
     * @exception InvalidStateException The Terminal is closed.
     * @exception TimeoutException No card removal within the timeout.
     */
    public void waitForCardAbsent(int timeout) 
    throws InvalidStateException, TimeoutException {

        logger.log("waitForCardAbsent", "timeout=" + timeout);
        verifyState();
        cardPresenceMonitor.waitForCardPresenceState(timeout, false);
        // This rechecks the state because the terminal may have closed during the wait, and that
        // wakeup is reported as InvalidStateException rather than as success.
        verifyState();
    }


    /** 
     * Waits for a Card to be inserted into the terminal.
     *
     * <p>When it returns, a new <code>Card</code> can be obtained
     * using <code>getCard</code>.
     *
     * @param timeout Maximum time to wait for completion in milliseconds.
     * A value of 0 (zero) or less only checks the current state.
     *
     * @see TerminalEventDispatcher
     * @exception InvalidStateException The Terminal is closed
     * @exception TimeoutException No card insertion within the timeout.
     */
    public void waitForCardPresent(int timeout) 
    throws InvalidStateException, TimeoutException {

        logger.log("waitForCardPresent", "timeout=" + timeout);
        verifyState();
        cardPresenceMonitor.waitForCardPresenceState(timeout, true);
        // A close during the wait ends it early, and this turns that wakeup into
        // InvalidStateException.
        verifyState();
    }
}
