/*
 * Implements TerminalProvider for one named terminal over a shared OCF Smartcard. Card lookups ask
 * OCF for a card in that reader and wrap it in a new OCFCardProvider, turning reader errors into
 * NoSuchTerminalException and no-card cases into null. init must set the name and session before
 * use.
 */
package com.sun.smartcard.scfimpl;

import com.sun.smartcard.AIDSpec;
import com.sun.smartcard.Card;
import com.sun.smartcard.CardSpec;
import com.sun.smartcard.ReaderSpec;
import com.sun.smartcard.Smartcard;
import com.sun.smartcard.SmartcardException;
import com.sun.smartcard.SmartcardInvalidCardHandleException;
import com.sun.smartcard.SmartcardNoCardException;
import com.sun.smartcard.SmartcardNoSuchPropertyException;
import com.sun.smartcard.SmartcardReaderNotSupportedException;
import com.sun.smartcard.SmartcardUnauthorizedAccessException;
import com.sun.smartcard.TimeoutSpec;
import com.sun.smartcard.scf.CommException;
import com.sun.smartcard.scf.InternalException;
import com.sun.smartcard.scf.InvalidStateException;
import com.sun.smartcard.scf.NoSuchTerminalException;
import com.sun.smartcard.scf.spi.CardProvider;
import com.sun.smartcard.scf.spi.TerminalProvider;

class OCFTerminalProvider
        implements TerminalProvider {

    private Smartcard ocfSmartcard;
    private String terminalName;

    /* -----------------------------------------------------------------------*/

    public CardProvider getCard() throws InvalidStateException, CommException, InternalException, NoSuchTerminalException {
        // getCard and waitForCard differ only in the flags passed to getCardProvider.
        return getCardProvider(TimeoutSpec.NO_BLOCK);
    }

    /**
     * flags becomes the first TimeoutSpec argument, with a timeout of 0. Each successful call
     * returns a new OCFCardProvider, even for the same card.
     */
    private CardProvider getCardProvider(int flags) throws InvalidStateException, CommException, InternalException, NoSuchTerminalException {
        try {
            Card ocfCard = ocfSmartcard.waitForCardInserted(
                    new CardSpec(), new ReaderSpec(terminalName), new AIDSpec(),
                    new TimeoutSpec(flags, 0));
            OCFCardProvider cardProvider = new OCFCardProvider();
            cardProvider.init(ocfCard);
            return cardProvider;

            // Exception code is the same for these two exceptions
        } catch (SmartcardNoCardException ocfe) {
        } catch (SmartcardInvalidCardHandleException ocfe) {
        } catch (SmartcardUnauthorizedAccessException ocfe) {
            // The first two catches are empty, so no card or an invalid card handle falls through
            // to return null; unauthorized access throws with the OCF exception text and the name,
            // an unsupported reader with the name alone.
            throw new NoSuchTerminalException(ocfe + " " + terminalName);
        } catch (SmartcardReaderNotSupportedException ocfe) {
            throw new NoSuchTerminalException(terminalName);
        } catch (SmartcardException ocfe) {
            // Other OCF failures always throw here, so the final return null is reached only from
            // the two empty catches.
            OCFExceptionHandler.convertCommonOCFException(ocfe);
        }
        return null;
    }

    /**
     * An unknown property gives null; other OCF failures are converted and thrown.
     */
    public String getTerminalProperty(String propertyName) throws CommException, InvalidStateException, InternalException {
        try {
            return ocfSmartcard.getTerminalInfo(terminalName, propertyName);
        } catch (SmartcardNoSuchPropertyException ocfe) {
            /* return null */
        } catch (SmartcardException ocfe) {
            OCFExceptionHandler.convertCommonOCFException(ocfe);
        }
        return null;
    }

    void init(String terminalName, Smartcard ocfSmartcard) {
        this.terminalName = terminalName;
        this.ocfSmartcard = ocfSmartcard;
    }

    public CardProvider waitForCard() throws InvalidStateException, CommException, InternalException, NoSuchTerminalException {
        // Same lookup as getCard but with flag value 0 in place of TimeoutSpec.NO_BLOCK.
        return getCardProvider(0);
    }
}
