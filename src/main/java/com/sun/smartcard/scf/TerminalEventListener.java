package com.sun.smartcard.scf;

/**
 * <code>TerminalEventListener</code> is the interface used to receive event
 * notifications from terminals. The user must implement this interface in order
 * to receive terminal event notifications.
 */
public interface TerminalEventListener {
    /**
     * Called when a card is inserted into a terminal.
     *
     * @param terminal the terminal into which the card was inserted
     */
    public void cardInserted(Terminal terminal);

    /**
     * Called when a card is removed from a terminal.
     *
     * @param terminal the terminal
     */
    public void cardRemoved(Terminal terminal);

    /**
     * Called when a terminal is closed.
     *
     * @param terminal the terminal
     */
    public void terminalClosed(Terminal terminal);

    /**
     * Called when a card is reset.
     *
     * @param terminal the terminal
     */
    public void cardReset(Terminal terminal);

    /**
     * Called when a card is in the terminal.
     *
     * @param terminal the terminal
     */
    public void cardPresent(Terminal terminal);

    /**
     * Called when no card is in the terminal.
     *
     * @param terminal the terminal
     */
    public void cardAbsent(Terminal terminal);

    /**
     * Called when a communications error occurs.
     *
     * @param terminal the terminal
     */
    public void communicationErrorOccured(Terminal terminal);
}
