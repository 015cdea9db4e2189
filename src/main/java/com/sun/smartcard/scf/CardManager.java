package com.sun.smartcard.scf;

/**
 * <p>Manages access to an {@link InternalCard} object.
 */
class CardManager {

    private InternalCard currentInternalCard = null;
    private Card currentCard = null;
    private boolean isActive = false;

   /**
    * <p>Activates this <code>CardManager</code> so a {@link Card}
    * can be obtained from the {@link InternalCard}.
    *
    * <p>This method is separated from {@link #init(InternalCard)} so that
    * the <code>CardManager</code> cannot be used until the corresponding 
    * {@link InternalTerminal} is
    * fully initialized.
    */
    void activate() {
        isActive = true;
    }

    /**
     * <p>Called by a {@link Card} when it is closing.
     * This method compares the most-recently
     * allocated <code>Card</code> to the <code>Card</code>
     * provided to ensure only the closing <code>Card</code>
     * object is set to null.
     * 
     * @param card The <code>Card</code> object that has been closed.
     */
    synchronized void cardClosed(Card card) {
        // This compares by identity, so a Card closed after it has been replaced cannot clear the
        // newer Card.
        if (currentCard == card) {
            currentCard = null;
        }
    }


    /**
     * <p>This method is intended to be called from an
     * {@link InternalTerminal} when the inserted card
     * changes.
     *
     * @param internalCard The new inserted card.
     */
    synchronized void cardInserted(InternalCard internalCard) {
        // A Card that already exists is not replaced here; the next getCard only creates a new one
        // once currentCard is null.
        this.currentInternalCard = internalCard;
    }


    /**
     * <p>This method is intended to be called from an
     * {@link InternalTerminal} when the inserted card
     * changes.
     */
    synchronized void cardRemoved() {
        this.currentInternalCard = null;
        // A Card handed out for the removed card is closed, so later calls on it throw
        // InvalidStateException.
        if (currentCard != null) {
            currentCard.close(); 
            currentCard = null;
        }
    }


   /**
    * <p>Closes this <code>CardManager</code>.  
    */
    void close() {
        currentInternalCard = null;
    }

    /**
     * <p>Gets a <code>Card</code> attached to the
     * current card.  If a card is already active, the
     * same <code>Card</code> is returned.
     *
     * @return an activated <code>Card</code> for the card, or null
     * if this <code>CardManager</code> is not active.
     *
     * @exception NoCardException there is no card in the terminal
     */
    synchronized Card getCard()
    throws NoCardException {
   
        // This returns null instead of throwing while the owning Terminal is not activated or has
        // been passivated.
        if (!isActive) {
            return null;
        }
        if (this.currentInternalCard == null) {
            throw new NoCardException();
        }
        // One Card is shared by all callers until it is closed or the card is removed.
        if (this.currentCard == null) {
            this.currentCard = new Card();
            this.currentCard.init(currentInternalCard, this);
            // Activation comes after init because activate uses the removal monitor that init
            // assigns.
            this.currentCard.activate();
        }
        return this.currentCard;
    }


    /**
     * <p>Initializes this <code>CardManager</code>.
     *
     * @param internalCard The holder for smart card state.
     */
    void init(InternalCard internalCard) {
        this.currentInternalCard = internalCard;
    }


   /**
    * <p>Passivates this <code>CardManager</code>.
    */
    synchronized void passivate() {
        this.isActive = false;
        // The Card is closed while this object's monitor is held, and Card.close calls back into
        // cardClosed, which is synchronized on the same object; Java monitors are reentrant, so
        // this does not deadlock.
        if (this.currentCard != null) {
            this.currentCard.close();
            this.currentCard = null;
        }
    }
}
