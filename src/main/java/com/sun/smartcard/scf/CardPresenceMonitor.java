package com.sun.smartcard.scf;

/**
 * <p>Monitors the presence (or absence) of cards in a terminal.
 *
 * @see TerminalEventDispatcher
 * @see TerminalEventListener
 * @see Terminal
 */
class CardPresenceMonitor extends TimedWaitObject {

    /**
     * Starts with the initial state passed to init and is then updated by the terminal thread.
     */
    private boolean isCardPresent;
    private boolean isActive = false;

   /**
    * <p>Activates this <code>CardPresenceMonitor</code>.
    *
    * <p>This method is separated from the constructor and/or
    * {@link #init(boolean)} so that this <code>CardPresenceMonitor</code>
    * cannot be accessed until the associated {@link InternalTerminal} object
    * is fully initialized.
    */
    void activate() {
        isActive = true;
    }

    /**
     * <p>Called by an {@link InternalTerminal} when a card is inserted or removed.
     *
     * @param isCardPresent The new state of the terminal.  A true value
     * indicates that a card is inserted; false indicates that a card has
     * been removed.
     *
     */
    synchronized void cardPresenceChanged(boolean isCardPresent) {
        this.isCardPresent = isCardPresent;
        // This wakes every waiter; each one rechecks the state in its loop.
        notifyAll();
    }


   /**
    * <p>Closes this <code>CardPresenceMonitor</code>.
    */
    void close() {
        // Nothing needed.  This does not maintain any state that is
        // passed to Card or Terminal.
    }

    /**
     * <p>Initializes this <code>CardPresenceMonitor</code>.
     */
    void init(boolean isCardPresent) {
        this.isCardPresent = isCardPresent;
    }


   /**
    * <p>Passivates this <code>CardPresenceMonitor</code>.  This
    * method wakes the threads that are waiting when the 
    * <code>Terminal</code> is being closed.
    *
    * @see #activate
    */
    synchronized void passivate() {
        // Waiters loop only while the monitor is active, so clearing this flag and notifying lets
        // them return early.
        this.isActive = false;
        notifyAll();
    }

    /** 
     * Waits for the card presence state of the terminal to
     * become the requested one.
     *
     * @param timeout per {@link Terminal#waitForCardPresent}
     *
     * @param present true to wait for a card to be present, false
     * to wait for it to be absent.
     *
     * @see Card#waitForCardRemoved
     * @see TerminalEventDispatcher
     */
    synchronized void waitForCardPresenceState(int timeout, boolean present)
    throws TimeoutException {

        // If the requested state already holds, this returns immediately for any timeout,
        // including zero.
        if (present == this.isCardPresent) {
            return;
        }
        if (timeout <= 0) {
            // Caller wants to check, but no wait.
            throw new TimeoutException();
        }
        // The loop ends on the desired state or on passivation. A loop pass that ends in a timeout
        // depends on timedWait throwing.
        while (this.isActive && (present != this.isCardPresent)) {
            timedWait(timeout);
        }
    }
}
