package com.sun.smartcard.scf;

/**
 * <p>Monitors the removal of a card.
 */
class CardRemovedMonitor extends TimedWaitObject {

    /**
     * This is never reset, because a new card gets a new InternalCard and with it a new monitor.
     */
    private boolean isCardRemoved = false;

    /**
     * <p>Activates this <code>CardRemovedMonitor</code>
     */
    synchronized void activate() {
    }
    
    /**
     * <p>Notifies this <code>CardRemovedMonitor</code> that the card 
     * has been removed.
     */
    synchronized void cardRemoved() {
        // The flag is set before waking the waiters so that each woken thread sees the removal.
        this.isCardRemoved = true;
        notifyAll();
    }

   /**
    * <p>Passivates this <code>CardRemovedMonitor</code>.
    */
    synchronized void passivate() {
        // Need to notify any threads that are waiting for removal since
        // some code paths will not notify this object
        notifyAll();
    }


    /** 
     * Waits for the card to be removed from the terminal.
     *
     * @param timeout Per {@link com.sun.smartcard.scf.Card#waitForCardRemoved}.
     *
     */
    synchronized void waitForCardRemoved(int timeout)
    throws InvalidStateException, TimeoutException {

        // If the card has already been removed, this returns at once without waiting.
        if (!isCardRemoved) {
            if (timeout == 0) {
                throw new TimeoutException();
            }
            this.timedWait(timeout);
            // A wakeup without removal happens when the owning Card is passivated, and it is
            // reported as InvalidStateException.
            if (!isCardRemoved) {
                throw new InvalidStateException();
            }
        }
    }
}
