package com.sun.smartcard.scf;

import com.sun.smartcard.scf.spi.CardProvider;

/**
 * Represents a card in a terminal and contains all of the information
 * needed to create any number of {@link Card} objects, all representing
 * this card.
 */
class InternalCard implements Runnable {

    private boolean isActive;
    private CardProvider cardProvider;
    private CardInfo cardInfo;
    private TerminalEventDispatcher eventDispatcher;
    private CardRemovedMonitor cardRemovedMonitor;
    private final Logger logger = Logger.createLogger("InternalCard");


    /**
     * <p>Constructor.
     */
    InternalCard() {
        // Each InternalCard owns its own monitor, which is shared by every Card created for it.
        cardRemovedMonitor = new CardRemovedMonitor();
    }


   /**
    * <p>Activates this <code>InternalCard</code>.
    *
    * @see #init(CardProvider, TerminalEventDispatcher)
    */
    void activate() 
    throws InvalidStateException, CommException, InternalException, 
    CardRemovedException {

        logger.log("activate", "");
        // The card type and ATR are read here, so init must run first to supply the provider and
        // CardInfo.
        this.cardInfo.put(Card.INFO_TYPE, this.cardProvider.getCardType());
        this.cardInfo.put(Card.INFO_ATR, this.cardProvider.getATR());

        // The flag is set before the thread starts so that run's loop begins. If the reads above
        // throw, no thread is started.
        this.isActive = true;
        new Thread(this).start();
    }


    /**
     * <p>Closes this <code>InternalCard</code>.
     */
    void close() {
        logger.log("close", "");
        isActive = false;
        // This releases threads waiting in Card.waitForCardRemoved.
        cardRemovedMonitor.cardRemoved();
    }


    /**
     * <p>Gets the {@link CardInfo} for this <code>InternalCard</code>
     * so it can be passed to a new <code>Card</code>.
     */
    CardInfo getCardInfo() {
        return cardInfo;
    }


    /**
     * <p>Gets the {@link CardProvider} for this <code>InternalCard</code>
     * so it can be passed to a new <code>Card</code>.
     */
    CardProvider getCardProvider() {
        return cardProvider;
    }


    /**
     * <p>Gets the {@link CardRemovedMonitor} for this <code>InternalCard</code>.
     */
    CardRemovedMonitor getCardRemovedMonitor() {
        return cardRemovedMonitor;
    }


    /**
     * <p>Initializes this <code>InternalCard</code>.
     *
     * @param cardProvider The card contained in the terminal.
     *
     * @param eventDispatcher The terminal's event dispatcher.  This is
     * needed so the reset notification can be sent.
     */
    void init(CardProvider cardProvider, TerminalEventDispatcher eventDispatcher) {
        logger.log("init", "");
        this.cardProvider = cardProvider;
        this.eventDispatcher = eventDispatcher;
        // Each card gets a fresh CardInfo, so values from a previous card never carry over.
        this.cardInfo = new CardInfo();
    }


        /**
         * <p>Waits for card to be reset.
         */
    public void run() {
        logger.log("run", "Thread started");
        try {
            while (isActive) {

                this.cardProvider.waitForCardReset();
                // The terminal may have closed this InternalCard while the thread was blocked, and
                // in that case the reset is not reported.
                if (!isActive) {
                    return;
                }
                logger.log("monitorReset", "Card has been reset.");
                // The info is refreshed before listeners are notified, so handlers of
                // EVENT_CARDRESET read the new values.
                this.cardInfo.put(Card.INFO_TYPE, this.cardProvider.getCardType());
                this.cardInfo.put(Card.INFO_ATR, this.cardProvider.getATR());
                this.eventDispatcher.notifyListeners(Terminal.EVENT_CARDRESET);
            }
        } catch (CardRemovedException cre) {
             // Do not need to do anything; the thread just goes away.
        } catch (InvalidStateException ise) {
             // Do not need to do anything; the thread just goes away.
        } catch (SCFException scf) {
             logger.log("monitorReset", scf.toString() + ": " + scf.getMessage());
        }
    }
}
