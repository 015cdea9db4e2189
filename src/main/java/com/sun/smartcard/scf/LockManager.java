package com.sun.smartcard.scf;

import com.sun.smartcard.scf.spi.CardProvider;

/**
 * <p>Manages Card lock access.
 *
 */
class LockManager {

    private CardProvider cardProvider;
    /**
     * This is true only between a successful provider lock and the matching unlock or close.
     */
    private boolean isLockOwner;
    private final Logger logger = Logger.createLogger("LockManager");


   /**
    * <p>Closes this <code>LockManager</code> and unlocks
    * the card if necessary.
    *
    * <p>This method is <code>synchronized</code>.
    */
    synchronized void close() {
        if (isLockOwner) {
            try {
                this.cardProvider.unlock();
            } catch (SCFException scfe) {
                logger.log("close", scfe.toString());
            }
            // Ownership is cleared even if unlock failed, so close never retries.
            this.isLockOwner = false;
        }
    }


   /**
    * <p>Obtains the Card lock.
    *
    * <p>This method obtains a lock on behalf of a {@link Card}.
    *
    * @param timeout The requested timeout in milliseconds, passed on
    * to the provider.
    *
    * @exception TimeoutException The timeout expired before the Card
    * could be locked.
    *
    * @see Card#unlock
    */
    void getLock(int timeout)
    throws InvalidStateException, CommException, InternalException, 
    TimeoutException, CardRemovedException, DoubleLockException {

        if (this.isLockOwner) {
            throw new DoubleLockException();
        }
        this.cardProvider.lock(timeout);
        synchronized(this) {
            // The flag is set only after the provider grants the lock, so a failed lock leaves it
            // false.
            this.isLockOwner = true;
        }
        logger.log("lock", "obtained");
        // Do not need to verify the lock state because the state gets
        // verified by Card.
    }


    /**
     * <p>Initializes this <code>LockManager</code>.
     */
    void init(CardProvider cardProvider) {
        this.cardProvider = cardProvider;
        // This starts unlocked; a new provider never inherits ownership.
        this.isLockOwner = false;
    }

   /**
    * <p>Unlocks the card.
    *
    * <p>Does nothing unless this <code>LockManager</code> holds the
    * lock obtained by {@link #getLock}.
    *
    * @exception InvalidStateException The Card is closed.
    * @exception InternalException A system error occurred.
    * @exception CommException A communication error occurred.
    * @exception CardRemovedException The card has been removed.
    * @exception CardLockedException The Card is locked and being
    * accessed by another application.
    */
    void releaseLock() 
    throws InvalidStateException, CommException, InternalException, 
    CardLockedException, CardRemovedException {

        logger.log("unlock", "");
        if (!this.isLockOwner) {
            return;
        }
        // If unlock throws, the flag remains true, so a later unlock or close tries again.
        this.cardProvider.unlock();
        synchronized(this) {
            this.isLockOwner = false;
        }
    }

}
