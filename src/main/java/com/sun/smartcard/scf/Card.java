package com.sun.smartcard.scf;

import com.sun.smartcard.scf.spi.CardProvider;

/**
 * A Card.
 *
 * <p>This class is instantiated by a {@link Terminal} object to represent the
 * inserted card.
 *
 * <p>Card implements locking of the inserted card.
 * If an application needs to perform several operations without
 * any intervening commands from another application, the card can
 * be locked. When a Card is locked and the other applications in the system
 * use the common <code>SCF</code> implementation, only the locking
 * application can continue sending APDUs through this Card.
 *
 * <p>All instance methods in this class throw {@link InvalidStateException}
 * if the Card is closed.
 *
 * @see Session
 * @see Terminal
 * @see com.sun.smartcard.scfimpl
 */
public class Card {

    /**
     * ATR.  
     */
    public static final String INFO_ATR = "atr";

    /**
     * Card type.  The CardChannel (or the underlying reader) may 
     * not be able to provide this information.
     */
    public static final String INFO_TYPE = "model";

    /**
     * Maximum timeout value in milliseconds.
     */
    public static final int TIMEOUT_MAX = Terminal.TIMEOUT_MAX;

    /**
     * Set only by activate and cleared only by close; every public method checks it through
     * verifyState, so a closed Card can never be reopened.
     */
    private boolean isActive = false;
    private CardManager cardManager;
    private CardInfo cardInfo;
    private CardProvider cardProvider;
    private final LockManager lockManager;
    private CardRemovedMonitor cardRemovedMonitor;
    private final Logger logger = Logger.createLogger("Card");


    /**
     * Constructor.
     */
    Card() {
        // The LockManager exists from construction, but it has no provider until init supplies
        // one, so init must run before lock, unlock or close.
        lockManager = new LockManager();
    }


   /**
    * Activate this <code>Card</code> .
    */
    void activate() {
        logger.log("activate", "");
        // The removal monitor is activated before the flag is set, so the Card never reports
        // itself active while its monitor is still inactive.
        cardRemovedMonitor.activate();
        isActive = true;
    }


    /**
     * Closes this <code>Card</code>.  If the Card is locked,
     * it is unlocked.
     */
    public void close() {
        logger.log("close", "");
        // The guard makes close idempotent, and a second call does nothing. Clearing the flag
        // first makes concurrent callers fail verifyState while the teardown is still running.
        if (isActive) {
            isActive = false;
            // This lets the CardManager hand out a fresh Card on its next getCard, and it only
            // clears the reference if this Card is still the current one.
            cardManager.cardClosed(this);
            // This wakes any thread blocked in waitForCardRemoved, which then sees that the card
            // is not removed and throws InvalidStateException.
            cardRemovedMonitor.passivate();
            // If this Card holds the lock, it is released here, so closing a locked Card never
            // leaves the card locked.
            lockManager.close();
        }
    }


    /**
     * Exchanges APDUs with the inserted card.  The invocation
     * blocks until the response is received.
     *
     * @param apdu The APDU to be sent to the card.
     *
     * @return The raw data including return code from the card.
     *
     * @exception InvalidStateException The Card is closed.
     * @exception InternalException A system error occurred.
     * @exception CommException A communication error occurred.
     * @exception CardRemovedException The card has been removed.
     * @exception CardLockedException The Card is locked and being
     * accessed by another application. 
     */
    public byte[] exchangeAPDU(byte[] apdu)
    throws InvalidStateException, CommException, InternalException,
    CardLockedException, CardRemovedException {

        // The state check runs before the null check, so a closed Card reports
        // InvalidStateException even when it is passed a null APDU.
        verifyState();
        if (apdu == null) {
            throw new IllegalArgumentException(
                "requestAPDU cannot be null.");
        }
        return cardProvider.exchangeAPDU(apdu);
    }


    /** 
     * Returns information about the inserted card. 
     *
     * <p>This information may change due to a card reset.
     *
     * @param type Type of information. 
     *
     * @return the requested information.
     *
     * @exception InvalidStateException The Card is closed.
     * @exception InternalException A system error occurred.
     * @exception CommException A communication error occurred.
     * @see #INFO_TYPE
     * @see #INFO_ATR
     */
    public Object getInfo(String type)
    throws InvalidStateException, CommException, InternalException {

        verifyState();
        // Values are cached in CardInfo and refreshed by InternalCard after each reset, so two
        // calls can return different values across a reset.
        return cardInfo.get(type); 
    }


    /**
     * <p>Associates this <code>Card</code> with the card
     * and the manager.
     */
    void init(InternalCard internalCard, CardManager cardManager) {
        logger.log("init", "");
        this.cardManager = cardManager;
        this.cardInfo = internalCard.getCardInfo();
        this.cardProvider = internalCard.getCardProvider();
        // The lock manager is bound to the same provider that exchangeAPDU and reset use.
        this.lockManager.init(this.cardProvider);
        this.cardRemovedMonitor = internalCard.getCardRemovedMonitor();
    }


    /**
     * Locks the inserted card.
     *
     * <p>This method causes the current execution thread to block until
     * the Card is locked.
     *
     * <p>Because of the blocking nature of this call, only one lock
     * request can be outstanding at any given time. Treat a locked Card
     * as if its methods were <code>synchronized</code>.</p>
     *
     * @param timeout Requested timeout in milliseconds; negative values
     * are treated as 0 and values above {@link #TIMEOUT_MAX} are limited
     * to it.
     *
     * @exception TimeoutException  
     * The timeout occurred without the Card having been locked.  
     * @exception CardRemovedException The Card has been removed.  
     * @exception InvalidStateException The Card is closed. 
     * @exception InternalException A system error occurred.
     * @exception CommException A communication error occurred.
     * @exception DoubleLockException The Card was already locked
     * through this Card object.
     */
    public void lock(int timeout) 
    throws InvalidStateException, CommException, InternalException,
    TimeoutException, CardRemovedException, DoubleLockException {

        logger.log("lock", "");
        verifyState();
        // Clamping keeps the value in the range 0 to TIMEOUT_MAX. For example, -5 becomes 0 and
        // 3000000 becomes 2147483.
        if (timeout < 0) {
            timeout = 0;
        } else if (timeout > TIMEOUT_MAX) {
            timeout = TIMEOUT_MAX;
        }
        // This blocks until the lock is granted. A second lock through the same Card throws
        // DoubleLockException instead of blocking.
        lockManager.getLock(timeout);
        // This rechecks the state because the Card may have been closed while the thread was
        // blocked waiting for the lock.
        verifyState();
    }


    /**
     * <p>Resets the inserted card.
     *
     * @exception InvalidStateException The Card is closed.
     * @exception InternalException A system error occurred.
     * @exception CommException A communication error occurred.
     * @exception CardRemovedException The card has been removed.
     * @exception CardLockedException The Card is locked and being
     * accessed by another application.
     */
    public void reset()
    throws InvalidStateException, CommException, InternalException, 
      CardLockedException, CardRemovedException {

        verifyState();
        cardProvider.reset();
    }


    /**
     * Unlocks the card.
     *
     * <p>This method is safe to use even if the Card is not locked.
     * 
     * @exception InvalidStateException The Card is closed.
     * @exception InternalException A system error occurred.
     * @exception CommException A communication error occurred.
     * @exception CardRemovedException The card has been removed.
     * @exception CardLockedException The Card is locked and being
     * accessed by another application.
     */
    public void unlock() 
    throws InvalidStateException, CommException, InternalException, 
      CardLockedException, CardRemovedException {

        logger.log("unlock", "");
        verifyState();
        // This is a no-op when this Card does not own the lock, so it is harmless to call when
        // nothing is locked.
        lockManager.releaseLock();
    }



    /**
     * <p>Verifies that this <code>Card</code> is active.
     */
    private void verifyState() throws InvalidStateException {
        if (!isActive) {
            throw new InvalidStateException();
        }
    }


    /**
     * <p>Waits for the card to be removed from the terminal.
     *
     * @param timeout Maximum time (in milliseconds) to wait; negative
     * values are treated as 0.
     *
     * @exception TimeoutException The timeout expired before the
     * card was removed.
     * @exception InvalidStateException The Card is closed.
     */
    public void waitForCardRemoved(int timeout)
    throws InvalidStateException, TimeoutException {

        verifyState();
        // Only negative values are clamped; the monitor below decides what a zero timeout means.
        if (timeout < 0) {
            timeout = 0;
        }
        cardRemovedMonitor.waitForCardRemoved(timeout);
    }
}
