/*
 * Gets a session and prints every terminal name, then takes the terminal chosen by a null name and
 * registers one listener for all event kinds. The listener is added before the blocking wait, so
 * the insertion can be reported while main is still waiting. Once a card is present, main reads
 * its ATR and type, exchanges one command APDU, and closes the session. Any SCF failure along the
 * way leaves main through its throws clause.
 */
import com.sun.smartcard.scf.Card;
import com.sun.smartcard.scf.Session;
import com.sun.smartcard.scf.Terminal;
import com.sun.smartcard.scf.TerminalEventListener;

/**
 * A short example of the SCF API: it lists the terminals, waits for a card in
 * the default terminal, prints the card's ATR and type, sends it one APDU and
 * prints the reply. Every terminal event is printed as it comes.
 */
public class SCFExample {

    /**
     * Writes each byte as two uppercase hex digits, so the output is twice the array length; an
     * empty array gives "". The mask with 0xff makes a negative byte print as 00–FF instead of a
     * sign-extended int; for example {0x00, (byte) 0xA4} gives "00A4".
     */
    private static String hex(byte[] bytes) {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            s.append(String.format("%02X", bytes[i] & 0xff));
        }
        return s.toString();
    }

    /**
     * Event callbacks only print. A failed name lookup is caught, so the event is still reported,
     * just without the terminal's name.
     */
    private static void event(String name, Terminal terminal) {
        try {
            System.out.println("Event: " + name + " on " + terminal.getInfo(Terminal.INFO_NAME));
        } catch (Exception e) {
            System.out.println("Event: " + name);
        }
    }

    public static void main(String[] args) throws Exception {
        Session session = Session.getSession();
        String[] names = (String[]) session.getInfo(Session.INFO_TERMINAL_NAMES);
        for (int i = 0; i < names.length; i++) {
            System.out.println("Terminal: " + names[i]);
        }

        Terminal terminal = session.getTerminal(null);
        terminal.addEventListener(new TerminalEventListener() {
            public void cardInserted(Terminal t) { event("card inserted", t); }
            public void cardRemoved(Terminal t) { event("card removed", t); }
            public void terminalClosed(Terminal t) { event("terminal closed", t); }
            public void cardReset(Terminal t) { event("card reset", t); }
            public void cardPresent(Terminal t) { event("card present", t); }
            public void cardAbsent(Terminal t) { event("card absent", t); }
            public void communicationErrorOccured(Terminal t) { event("communication error", t); }
        }, Terminal.EVENT_ALL);

        System.out.println("Waiting for a card in " + terminal.getInfo(Terminal.INFO_NAME));
        // Blocks until a card is present or TIMEOUT_MAX runs out; a TimeoutException then ends
        // main without reaching close.
        terminal.waitForCardPresent(Terminal.TIMEOUT_MAX);
        Card card = terminal.getCard();
        System.out.println("ATR: " + hex((byte[]) card.getInfo(Card.INFO_ATR)));
        System.out.println("Type: " + card.getInfo(Card.INFO_TYPE));

        // Only the four ISO 7816 header bytes CLA, INS, P1 and P2 of a SELECT by name, with no Lc
        // or data.
        byte[] select = { 0x00, (byte) 0xA4, 0x04, 0x00 };
        System.out.println("APDU: " + hex(select));
        System.out.println("Reply: " + hex(card.exchangeAPDU(select)));
        session.close();
    }
}
