package com.sun.smartcard.scf;

import java.util.Hashtable;

/**
 * <p>Holds the information about a card that {@link InternalCard} reads
 * and {@link Card#getInfo} returns, such as the ATR and the card type.
 */
class CardInfo {

    /**
     * Hashtable rejects null keys and values with NullPointerException, so absent info is never
     * stored as null.
     */
    private final Hashtable info = new Hashtable();

    /**
     * @return the value stored under key, or null if there is none.
     */
    Object get(String key) {
        return info.get(key);
    }

    void put(String key, Object value) {
        info.put(key, value);
    }
}
