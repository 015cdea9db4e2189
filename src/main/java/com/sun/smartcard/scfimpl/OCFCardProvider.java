/*
 * Adapts an OCF Card to CardProvider: APDUs go through a PassThruCardService built in init, and
 * every other call goes straight to the Card. Each method maps the OCF exceptions it expects onto
 * scf types and sends the rest to processException, which always throws, so only
 * waitForCardRemoved can return normally after an OCF failure. init must be called before any
 * other method.
 */
package com.sun.smartcard.scfimpl;

import com.sun.smartcard.Card;
import com.sun.smartcard.PassThruCardService;
import com.sun.smartcard.SmartcardCardLockedException;
import com.sun.smartcard.SmartcardDoubleLockException;
import com.sun.smartcard.SmartcardException;
import com.sun.smartcard.SmartcardInvalidCardHandleException;
import com.sun.smartcard.SmartcardTimeoutException;
import com.sun.smartcard.scf.CardLockedException;
import com.sun.smartcard.scf.CardRemovedException;
import com.sun.smartcard.scf.CommException;
import com.sun.smartcard.scf.DoubleLockException;
import com.sun.smartcard.scf.InternalException;
import com.sun.smartcard.scf.InvalidStateException;
import com.sun.smartcard.scf.TimeoutException;
import com.sun.smartcard.scf.spi.CardProvider;
import com.sun.smartcard.util.HexString;

class OCFCardProvider
        implements CardProvider {

    private Card ocfCard;
    /**
     * Built from ocfCard in init and used only by exchangeAPDU.
     */
    private PassThruCardService ocfPassThruService;

    /* -----------------------------------------------------------------------*/

    public byte[] exchangeAPDU(byte[] command) throws InvalidStateException, CommException, InternalException, CardLockedException, CardRemovedException {
        try {
            return ocfPassThruService.sendCommandAPDU(command);
        } catch (SmartcardCardLockedException ocfe) {
            throw new CardLockedException();
        } catch (SmartcardException ocfe) {
            processException(ocfe);
        }
        // processException always throws, so this return is never reached; Java needs it because
        // it cannot tell that from the call.
        return null;
    }

    public byte[] getATR() throws InvalidStateException, CommException, InternalException, CardRemovedException {
        try {
            String atr = ocfCard.getATR();
            // OCF gives the ATR as a hex string; it is converted to raw bytes here.
            return HexString.hexToBytes(atr);
        } catch (SmartcardException ocfe) {
            processException(ocfe);
        }
        return null;
    }

    public String getCardType() throws InvalidStateException, CommException, InternalException, CardRemovedException {
        try {
            return ocfCard.getCardType();
        } catch (SmartcardException ocfe) {
            processException(ocfe);
        }
        return null;
    }

    void init(Card ocfCard) {
        this.ocfCard = ocfCard;
        ocfPassThruService = new PassThruCardService(ocfCard);
    }

    /**
     * Timeout and double-lock failures are matched first and get their own scf types; anything
     * else goes through processException.
     */
    public void lock(int timeout) throws InvalidStateException, CommException, InternalException, TimeoutException, CardRemovedException, DoubleLockException {
        try {
            ocfCard.lock(timeout);
        } catch (SmartcardTimeoutException ocfe) {
            throw new TimeoutException();
        } catch (SmartcardDoubleLockException ocfe) {
            throw new DoubleLockException();
        } catch (SmartcardException ocfe) {
            processException(ocfe);
        }
    }

    /**
     * An invalid card handle is read as the card having been removed; everything else gets the
     * shared mapping. Every path throws.
     */
    private void processException(SmartcardException ocfe) throws InvalidStateException, CommException, InternalException, CardRemovedException {

        if (ocfe instanceof SmartcardInvalidCardHandleException) {
            throw new CardRemovedException();
        } else {
            OCFExceptionHandler.convertCommonOCFException(ocfe);
        }
    }

    public void reset() throws InvalidStateException, CommException, InternalException, CardRemovedException {
        try {
            ocfCard.reset();
        } catch (SmartcardException ocfe) {
            processException(ocfe);
        }
    }

    public void unlock() throws InvalidStateException, CommException, InternalException, CardLockedException, CardRemovedException {
        try {
            ocfCard.unlock();
        } catch (SmartcardCardLockedException ocfe) {
            throw new CardLockedException();
        } catch (SmartcardException ocfe) {
            processException(ocfe);
        }
    }

    public void waitForCardRemoved() throws InvalidStateException, CommException, InternalException {
        try {
            ocfCard.waitForCardRemoved();
        } catch (SmartcardException ocfe) {
            try {
                // An invalid card handle means the card is gone, which is what the caller was
                // waiting for, so the method returns normally; other failures still throw.
                processException(ocfe);
            } catch (CardRemovedException ex) {
                // This is not an exception for this method to throw.
            }
        }
    }

    public void waitForCardReset() throws InvalidStateException, CommException, InternalException, CardRemovedException {
        try {
            ocfCard.waitForCardReset();
        } catch (SmartcardException ocfe) {
            processException(ocfe);
        }
    }

}
