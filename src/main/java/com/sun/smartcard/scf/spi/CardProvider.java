/*
 * Defines the card operations a provider implements: APDU exchange, ATR and type queries, lock and
 * unlock, reset, and blocking waits for removal or reset. Failures come back as the scf exception
 * types; OCFCardProvider maps OCF exceptions onto them.
 */
package com.sun.smartcard.scf.spi;

import com.sun.smartcard.scf.CardLockedException;
import com.sun.smartcard.scf.CardRemovedException;
import com.sun.smartcard.scf.CommException;
import com.sun.smartcard.scf.DoubleLockException;
import com.sun.smartcard.scf.InternalException;
import com.sun.smartcard.scf.InvalidStateException;
import com.sun.smartcard.scf.TimeoutException;

/**
 * The low-level interface to a card.
 */
public interface CardProvider {
    public byte[] exchangeAPDU(byte[] command) throws InvalidStateException, CommException, InternalException, CardLockedException, CardRemovedException;

    public byte[] getATR() throws InvalidStateException, CommException, InternalException, CardRemovedException;

    public String getCardType() throws InvalidStateException, CommException, InternalException, CardRemovedException;

    /**
     * OCFCardProvider passes the timeout unchanged to the OCF card's lock.
     */
    public void lock(int timeout) throws InvalidStateException, CommException, InternalException, TimeoutException, CardRemovedException, DoubleLockException;

    public void reset() throws InvalidStateException, CommException, InternalException, CardRemovedException;

    public void unlock() throws InvalidStateException, CommException, InternalException, CardLockedException, CardRemovedException;

    /**
     * Unlike the other card calls, this declares no CardRemovedException; in OCFCardProvider a
     * card already gone makes it return normally.
     */
    public void waitForCardRemoved() throws InvalidStateException, CommException, InternalException;

    public void waitForCardReset() throws InvalidStateException, CommException, InternalException, CardRemovedException;
}
