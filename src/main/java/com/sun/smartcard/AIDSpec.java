package com.sun.smartcard;

/**
 * Defines the application identifier (AID) that a card must hold.
 */
public class AIDSpec {
    /**
     * An empty AID matches any card.
     */
    private String aid;

    /**
     * Creates an AIDSpec that matches any card.
     */
    public AIDSpec() {
        aid = "";
    }

    /**
     * Returns the AID.
     * @return  aid The application identifier, empty for any
     */
    public String getAID() {
        // Never null: the only constructor sets the empty string.
        return aid;
    }
}
