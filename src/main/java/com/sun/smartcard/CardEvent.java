package com.sun.smartcard;

import java.util.EventObject;

/**
 * CardEvent is fired whenever an event occurs on a card.
 */
public class CardEvent extends EventObject {

    /**
     * Typedefs for event types
     */
    public static final int CARD_INSERTED = 1;
    /**
     * Stored as given; the constructor does not check that the value is one of these constants.
     */
    public static final int CARD_REMOVED = 2;

    private int event;
    private Card card;

    /**
     * Constructor
     */
    protected CardEvent(Card card, int event) {
        // The card becomes the event source. EventObject throws IllegalArgumentException for a
        // null source.
        super(card);
        this.card = card;
        this.event = event;
    }

    /**
     * Get the card associated with this event.
     * @return Card that fired the event
     */
    public Card getCard() {
        return card;
    }


    /**
     * Get event type, defined at start of this class.
     * @return Event type
     */
    public int getEvent() {
        return event;
    }
}
