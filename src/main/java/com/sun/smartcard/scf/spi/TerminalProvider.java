package com.sun.smartcard.scf.spi;

import com.sun.smartcard.scf.CommException;
import com.sun.smartcard.scf.InternalException;
import com.sun.smartcard.scf.InvalidStateException;
import com.sun.smartcard.scf.NoSuchTerminalException;

/**
 * The low-level interface to a terminal.
 */
public interface TerminalProvider {
    /**
     * Return <code>CardProvider</code> for the card inserted in this
     * terminal.  If no cards are present, we return null.
     *
     * @return The low-level card object corresponding to the card inserted in this terminal.
     */
    public CardProvider getCard() throws InvalidStateException, CommException, InternalException, NoSuchTerminalException;

    /**
     * Get the property from this terminal instance.
     *
     * @param propertyName The requested property.
     *
     * @return The value of the specified property.
     */
    public String getTerminalProperty(String propertyName) throws CommException, InvalidStateException, InternalException;

    /**
     * Wait until a card is inserted in this terminal, and then return
     * <code>CardProvider</code> for that card.  If no cards become present, we
     * return null.
     *
     * @return The low-level card object corresponding to the card inserted in this terminal.
     */
    public CardProvider waitForCard() throws InvalidStateException, CommException, InternalException, NoSuchTerminalException;
}
