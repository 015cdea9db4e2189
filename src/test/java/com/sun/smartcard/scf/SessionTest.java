package com.sun.smartcard.scf;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;

import com.sun.smartcard.StandInServer;
import com.sun.smartcard.util.HexString;
import ocfserver.OCFServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Tests of the SCF API, through Session.getSession() and the default factory, against the
 * OCF server stand-in.
 */
public class SessionTest {

    /**
     * Shared across tests, so cards inserted into it stay inserted until something removes them.
     */
    OCFServer server;
    Session session;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.get();
        // A new session per test, so closing it inside a test does not affect the others.
        session = Session.getSession();
    }

    @After
    public void tearDown() {
        // Some tests already close the session, so this second close must not throw.
        session.close();
        try {
            server.remove("reader1");
        } catch (IllegalArgumentException e) {
            // reader1 is empty
        }
    }

    /**
     * A listener that records the events it gets, by name.
     */
    static class Recorder implements TerminalEventListener {
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();
        public void cardInserted(Terminal t) { events.add("inserted"); }
        public void cardRemoved(Terminal t) { events.add("removed"); }
        public void terminalClosed(Terminal t) { events.add("closed"); }
        public void cardReset(Terminal t) { events.add("reset"); }
        public void cardPresent(Terminal t) { events.add("present"); }
        public void cardAbsent(Terminal t) { events.add("absent"); }
        public void communicationErrorOccured(Terminal t) { events.add("error"); }

        String next() throws InterruptedException {
            // Gives null after five seconds with no event, so assertEquals reports the gap instead
            // of blocking.
            return events.poll(5, SECONDS);
        }
    }

    @Test
    public void sessionGivesTerminals() throws Exception {
        // Exactly reader0 then reader1 are expected, in that order; getInfo returns Object, hence
        // the cast.
        assertArrayEquals(new String[] { "reader0", "reader1" }, (String[]) session.getInfo(Session.INFO_TERMINAL_NAMES));
        Terminal terminal = session.getTerminal("reader1");
        // Asking twice for one name must give the same Terminal object, not a new one per call.
        assertSame(terminal, session.getTerminal("reader1"));
        // A null name is expected to select reader0, the first name listed above.
        assertEquals("reader0", session.getTerminal(null).getInfo(Terminal.INFO_NAME));
        try {
            session.getTerminal("nosuchreader");
            fail();
        } catch (NoSuchTerminalException e) {
        }
        // Closing the session must make both the session and the terminal it handed out refuse
        // further calls.
        session.close();
        try {
            session.getInfo(Session.INFO_TERMINAL_NAMES);
            fail();
        } catch (InvalidStateException e) {
        }
        try {
            terminal.getCard();
            fail();
        } catch (InvalidStateException e) {
        }
    }

    @Test
    public void terminalWaitsForCards() throws Exception {
        Terminal terminal = session.getTerminal("reader1");
        assertEquals("reader1", terminal.getInfo(Terminal.INFO_NAME));
        assertEquals("SerialReader", terminal.getInfo(Terminal.INFO_TYPE));
        assertEquals("/dev/ttyS1", terminal.getInfo(Terminal.INFO_DEVICE));
        assertNull(terminal.getInfo("colour"));
        try {
            // With reader1 empty, a 0 ms wait is expected to throw at once rather than wait
            // forever.
            terminal.waitForCardPresent(0);
            fail();
        } catch (TimeoutException e) {
        }
        try {
            terminal.waitForCardPresent(100);
            fail();
        } catch (TimeoutException e) {
        }
        try {
            terminal.getCard();
            fail();
        } catch (NoCardException e) {
        }
        // insert wakes the server's waiting requests, so the 5000 ms waits below normally return
        // well before their limit.
        server.insert("reader1", "CyberFlex");
        terminal.waitForCardPresent(5000);
        assertNotNull(terminal.getCard());
        server.remove("reader1");
        terminal.waitForCardAbsent(5000);
        // After its own close, the terminal refuses calls even though the session is still open.
        terminal.close();
        try {
            terminal.getInfo(Terminal.INFO_NAME);
            fail();
        } catch (InvalidStateException e) {
        }
    }

    @Test
    public void listenersGetTheEventsOfTheirMask() throws Exception {
        Terminal terminal = session.getTerminal("reader1");
        Recorder all = new Recorder();
        Recorder removals = new Recorder();
        Recorder dropped = new Recorder();
        terminal.addEventListener(all, Terminal.EVENT_ALL);
        // removals asks only for removals, so it must never see absent, inserted, reset or closed.
        terminal.addEventListener(removals, Terminal.EVENT_CARDREMOVED);
        terminal.addEventListener(dropped, Terminal.EVENT_ALL);
        // A listener added while reader1 is empty is expected to hear absent first.
        assertEquals("absent", all.next());
        assertEquals("absent", dropped.next());
        // dropped is removed after one event; the final polls check that it hears nothing more.
        terminal.removeEventListener(dropped);
        server.insert("reader1", "CyberFlex");
        assertEquals("inserted", all.next());
        Thread.sleep(300); // the card's thread starts waiting for resets
        terminal.getCard().reset();
        assertEquals("reset", all.next());
        server.remove("reader1");
        assertEquals("removed", all.next());
        // removals gets this event, and the short polls at the end check it got no other.
        assertEquals("removed", removals.next());
        terminal.close();
        assertEquals("closed", all.next());
        // These polls expect silence, so 100 ms is enough and keeps the test quick.
        assertNull(removals.events.poll(100, MILLISECONDS));
        assertNull(dropped.events.poll(100, MILLISECONDS));
        Recorder present = new Recorder();
        session.getTerminal("reader0").addEventListener(present, Terminal.EVENT_CARDPRESENT);
        // reader0 already holds its card, so the listener is told at once, without any insert.
        assertEquals("present", present.next());
    }

    /**
     * The limit stops the run if a lock or wait never returns.
     */
    @Test(timeout = 20000)
    public void cardExchangesLocksAndResets() throws Exception {
        Card card = session.getTerminal("reader0").getCard();
        assertArrayEquals(HexString.hexToBytes("3B169481100601810F"), (byte[]) card.getInfo(Card.INFO_ATR));
        assertEquals("CyberFlex", card.getInfo(Card.INFO_TYPE));
        byte[] select = { 0x00, (byte) 0xA4, 0x04, 0x00 };
        assertArrayEquals(new byte[] { (byte) 0x90, 0x00, 0x00, (byte) 0xA4, 0x04, 0x00 }, card.exchangeAPDU(select));
        try {
            card.exchangeAPDU(null);
            fail();
        } catch (IllegalArgumentException e) {
        }
        card.lock(1000);
        try {
            // A second lock by the same holder is refused at once; it does not wait for itself.
            card.lock(1000);
            fail();
        } catch (DoubleLockException e) {
        }
        // A second session counts as another client, so the first session's lock applies to it.
        Session other = Session.getSession();
        try {
            Card otherCard = other.getTerminal("reader0").getCard();
            long start = System.currentTimeMillis();
            try {
                otherCard.lock(200);
                fail();
            } catch (TimeoutException e) {
                // The lock must give up near its 200 ms limit, not wait until the first lock is
                // released.
                assertTrue(System.currentTimeMillis() - start < 5000);
            }
            try {
                // While another client holds the lock, card calls from this client are refused.
                otherCard.exchangeAPDU(select);
                fail();
            } catch (CardLockedException e) {
            }
            card.unlock();
            otherCard.lock(200);
            otherCard.unlock();
        } finally {
            // In finally, so a failed assertion above still closes the second session.
            other.close();
        }
        card.reset();
        try {
            // The reset card stays in reader0, so a 0 ms wait for its removal must time out.
            card.waitForCardRemoved(0);
            fail();
        } catch (TimeoutException e) {
        }
    }

    @Test
    public void cardIsClosedWhenRemoved() throws Exception {
        server.insert("reader1", "CyberFlex");
        Terminal terminal = session.getTerminal("reader1");
        Card card = terminal.getCard();
        // The wait runs on another thread so this one can remove the card while it blocks.
        Future<Object> removed = com.sun.smartcard.SmartcardTest.background(() -> {
            card.waitForCardRemoved(5000);
            return null;
        });
        // Gives the waiter time to start before the card goes.
        Thread.sleep(300);
        server.remove("reader1");
        // Rethrows any failure of the wait and bounds it at five seconds.
        removed.get(5, SECONDS);
        terminal.waitForCardAbsent(5000);
        try {
            // Once the card is gone, the Card object is closed and refuses calls.
            card.getInfo(Card.INFO_TYPE);
            fail();
        } catch (InvalidStateException e) {
        }
    }

    @Test
    public void debugLinesGoToTheDebugFile() throws Exception {
        session.getTerminal("reader0");
        // The log path is read from the SCF_DEBUG_FILE system property.
        String log = new String(Files.readAllBytes(Paths.get(System.getProperty("SCF_DEBUG_FILE"))));
        assertTrue(log.contains("SCF: Session.getTerminal"));
    }
}
