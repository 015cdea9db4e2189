package com.sun.smartcard;

import java.util.Enumeration;

/**
 * Waits for the cards inserted into any reader and hands each one to the
 * <code>cardInserted</code> method of every listener that the client has then.
 * The thread ends when the client is cleaned up.
 */
class CardInsertedThread extends Thread {

    protected Smartcard client;

    /**
     * The client's listeners are read fresh for each card, never copied here.
     */
    CardInsertedThread(Smartcard client) {
        this.client = client;
    }

    /**
     * Waits for the next card event of this thread's kind.
     */
    protected Card waitForCard() throws SmartcardException, InterruptedException {
        return client.waitForAnyCardInserted();
    }

    /**
     * Hands the card to the listener.
     */
    protected void notifyListener(CardListener listener, Card card) {
        listener.cardInserted(card);
    }

    public void run() {
        try {
            while (true) {
                Card card = waitForCard();
                // Listeners are looked up again for every card, so a listener added or removed
                // between cards takes effect on the next one.
                Enumeration listeners = client.cardListeners.elements();
                while (listeners.hasMoreElements()) {
                    notifyListener((CardListener) listeners.nextElement(), card);
                }
            }
        } catch (SmartcardInvalidClientHandleException e) {
            // the client was cleaned up
        } catch (Exception e) {
            // Any other failure is printed and also ends the thread. There is no retry.
            e.printStackTrace();
        }
    }
}
