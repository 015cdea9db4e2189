package com.sun.smartcard;

/**
 * The interface of the listeners that Smartcard.addCardListener registers
 * for card event callbacks.
 */
public interface CardListener {

    /**
     * Called when a card is inserted into any reader.
     * @param card The inserted card
     */
    public void cardInserted(Card card);

    /**
     * Called when a card is removed from any reader.
     * @param card The removed card
     */
    public void cardRemoved(Card card);
}
