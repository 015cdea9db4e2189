package com.sun.smartcard;

/**
 * Waits for the cards removed from any reader and hands each one to the
 * <code>cardRemoved</code> method of every listener that the client has then.
 * The thread ends when the client is cleaned up.
 */
class CardRemovedThread extends CardInsertedThread {

    /**
     * Reuses the inserted-card loop; only the awaited event and callback differ.
     */
    CardRemovedThread(Smartcard client) {
        super(client);
    }

    protected Card waitForCard() throws SmartcardException, InterruptedException {
        return client.waitForAnyCardRemoved();
    }

    protected void notifyListener(CardListener listener, Card card) {
        listener.cardRemoved(card);
    }
}
