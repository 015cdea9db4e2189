package com.sun.smartcard;

/**
 * Defines the card to wait for or to check, by the name of its type.
 */
public class CardSpec {
    /**
     * An empty name matches any card.
     */
    private String cardName;

    /**
     * Creates a CardSpec that matches any card.
     */
    public CardSpec() {
        // Empty rather than null, so getCardName never returns null.
        cardName = "";
    }

    /**
     * Returns the card name.
     * @return  cardName The name of the card type, empty for any card
     */
    public String getCardName() {
        return cardName;
    }
}
