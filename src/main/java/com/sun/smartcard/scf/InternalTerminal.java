package com.sun.smartcard.scf;

import com.sun.smartcard.scf.spi.CardProvider;
import com.sun.smartcard.scf.spi.TerminalProvider;

/**
 * <p>The holder of a terminal's state.
 *
 */
class InternalTerminal implements Runnable {

    /**
     * Cleared by close; the run thread checks it after each blocking provider call and exits when
     * it is false.
     */
    private boolean isActive = false;
    private TerminalInfo terminalInfo = null;
    private InternalCard internalCard;
    private CardProvider cardProvider;
    private TerminalProvider terminalProvider;
    private CardManager cardManager;
    private CardPresenceMonitor cardPresenceMonitor;
    private TerminalEventDispatcher eventDispatcher;
    private final Logger logger = Logger.createLogger("InternalTerminal");


    /**
     * Constructor.
     *
     */
    InternalTerminal() {
        cardManager = new CardManager();
        cardPresenceMonitor = new CardPresenceMonitor();
        eventDispatcher = new TerminalEventDispatcher();
        terminalInfo = new TerminalInfo();
    }


   /**
    * <p>Activates this <code>InternalTerminal</code>.
    *
    * <p>This starts monitoring the terminal for card
    * insertion and removal.
    */
    void activate(){
        logger.log("activate", "");
        this.isActive = true;
        // The monitor thread starts only after init has set the provider and the initial card
        // state.
        new Thread(this).start();
    }

    
    /**
     * Closes the internal terminal.
     */
    void close() {
        logger.log("close", "");
        if (!this.isActive) {
            return;
        }
        // The flag is cleared first so the run thread returns after its pending provider call, and
        // any card it detects in that time is not reported.
        this.isActive = false;
        if (internalCard != null) {
            internalCard.close();
            internalCard = null;
        }
        this.cardManager.close();
        this.cardPresenceMonitor.close();
        this.eventDispatcher.close();
        // The provider is released; the run thread may still be blocked inside it until that call
        // returns.
        this.terminalProvider = null;
    }

   
   /**
    * Creates an <code>InternalCard</code>, or returns null if the
    * card has been removed meanwhile.
    */
    private InternalCard createInternalCard(CardProvider cardProvider)
    throws InvalidStateException, CommException, InternalException, 
    NoSuchTerminalException {

        logger.log("getInternalCard", "");
        InternalCard internalCard = new InternalCard();
        internalCard.init(cardProvider, this.eventDispatcher);
        try {
            // Reading the card info may find the card already gone, and that case is returned as
            // null rather than thrown.
            internalCard.activate();
        } catch (CardRemovedException cre) {
            // Card is not present.
            internalCard = null;
        }
        return internalCard;
    }

        
    /**
     * @return the <code>InternalTerminal</code>'s 
     * {@link CardManager}.
     */
    CardManager getCardManager() {
        return cardManager;
    }


    /**
     * @return the <code>InternalTerminal</code>'s 
     * {@link CardPresenceMonitor}.
     */
    CardPresenceMonitor getCardPresenceMonitor() {
        return this.cardPresenceMonitor;
    }


    /**
     * @return the <code>InternalTerminal</code>'s 
     * {@link TerminalEventDispatcher}.
     *
     * @see Terminal#addEventListener
     * @see Terminal#removeEventListener
     */
    TerminalEventDispatcher getTerminalEventDispatcher() {
        return this.eventDispatcher;
    }


    /**
     * @return the TerminalInfo object of the InternalTerminal
     */
    TerminalInfo getTerminalInfo() {
        return terminalInfo;
    }


    /**
     * <p>Initializes this <code>InternalTerminal</code>.
     *
     * @param terminalName The name of the Terminal.
     *
     * @param terminalProvider TerminalProvider for this Terminal.
     */
    void init(String terminalName, TerminalProvider terminalProvider)
    throws InvalidStateException, CommException, InternalException,
    NoSuchTerminalException {

        boolean cardPresent = false;
        logger.log("init", terminalName);
        this.terminalProvider = terminalProvider;
        // A null value means no card is present at startup.
        this.cardProvider = terminalProvider.getCard();
        if (this.cardProvider != null) {
            this.internalCard = createInternalCard(this.cardProvider);
            if (internalCard == null) {
                // The card was removed during setup, so the terminal starts in the no-card state.
                this.cardProvider = null; 
            } else {
                cardPresent = true;
            }
        }
        // A null internalCard is passed on unchanged, so getCard throws NoCardException until a
        // card is inserted.
        this.cardManager.init(this.internalCard);
        this.cardPresenceMonitor.init(cardPresent);
        this.eventDispatcher.init(cardPresent);
        this.terminalInfo.init(terminalName, terminalProvider);
    }


    /**
     * <p>Waits for a <code>Card</code> to be inserted, or removed.
     * The loop terminates when the terminal is closed
     * or an {@link SCFException} (such as a communication
     * error) is detected.</p>
     */
    public void run() {
        logger.log("run", "Thread started");
        try {
            while (this.isActive) {
                if (internalCard == null) {
                    // No card is present.
                    do {
                        // This blocks until a card arrives. The isActive check that follows
                        // catches a close that happened while the thread was blocked.
                        this.cardProvider = this.terminalProvider.waitForCard();
                        if (!this.isActive) {
                            return;
                        }
                        internalCard = createInternalCard(this.cardProvider);
                    } while (internalCard == null);
                    // The new card is registered before the events fire, so a listener that reacts
                    // to insertion can call getCard.
                    this.cardManager.cardInserted(internalCard);
                    this.eventDispatcher.cardInserted();
                    this.cardPresenceMonitor.cardPresenceChanged(true);
                } else {
                    this.cardProvider.waitForCardRemoved();
                    this.cardProvider = null;
                    if (!this.isActive) {
                        return;
                    }
                    // The InternalCard is closed first, so that threads in
                    // Card.waitForCardRemoved see the removal, then the Card, so that later calls
                    // on it fail, and only then are listeners notified.
                    this.internalCard.close();
                    this.cardManager.cardRemoved();
                    this.internalCard = null;
                    this.eventDispatcher.cardRemoved();
                    this.cardPresenceMonitor.cardPresenceChanged(false);
                }
            }
        } catch (CommException ce) {
            // After a communication error the thread ends, and the terminal no longer tracks the
            // card state.
            this.eventDispatcher.notifyListeners(Terminal.EVENT_COMMUNICATIONERROR);
        } catch (SCFException e) {
        }
    }
}
