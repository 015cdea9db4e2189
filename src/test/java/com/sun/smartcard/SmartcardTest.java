/*
 * Every test gets its own "test" client against the shared server, which keeps a CyberFlex card in
 * reader0 and starts with reader1 empty. Tests insert into and remove from reader1 directly on the
 * server. tearDown empties reader1 again, so each test starts from the same state. Blocking calls
 * run through background, and short sleeps with isDone checks confirm that they are still blocked
 * before the event that frees them.
 */
package com.sun.smartcard;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;

import ocfserver.OCFServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Tests of the OCF client, Smartcard and Card, against the OCF server stand-in.
 */
public class SmartcardTest {

    static final ReaderSpec READER0 = new ReaderSpec("reader0");
    static final ReaderSpec READER1 = new ReaderSpec("reader1");
    /**
     * The ATR expected from every CyberFlex card inserted here; it is compared as the uppercase
     * hex string the client returns.
     */
    static final String ATR = "3B169481100601810F";

    OCFServer server;
    Smartcard sc;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.get();
        sc = new Smartcard("test", "1.0");
    }

    @After
    public void tearDown() {
        sc.cleanup();
        // remove throws IllegalArgumentException when reader1 is already empty; that is ignored,
        // so tests may end with reader1 full or empty.
        try {
            server.remove("reader1");
        } catch (IllegalArgumentException e) {
            // reader1 is empty
        }
    }

    static List list(Enumeration e) {
        return Collections.list(e);
    }

    /**
     * Runs the call on its own thread. A blocked call then shows as !isDone(), and its exception
     * comes back from get as the cause of an ExecutionException.
     */
    public static <T> Future<T> background(Callable<T> call) {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        return task;
    }

    static Card cardIn(Smartcard client, ReaderSpec reader) throws SmartcardException {
        // NO_BLOCK makes the wait return at once: it gives the card or throws
        // SmartcardNoCardException, or SmartcardReaderNotSupportedException for an unknown reader.
        return client.waitForCardInserted(new CardSpec(), reader, new AIDSpec(), new TimeoutSpec(TimeoutSpec.NO_BLOCK, 0));
    }

    @Test
    public void clientRegistersAndDeregisters() throws Exception {
        Smartcard other = new Smartcard("other", "1.0");
        assertTrue(list(sc.listClients()).contains("other"));
        other.cleanup();
        assertFalse(list(sc.listClients()).contains("other"));
        try {
            // After cleanup, the old client's handle is refused by every call.
            other.clientProperties();
            fail();
        } catch (SmartcardInvalidClientHandleException e) {
        }
        // Both a zero version and a non-numeric one are refused at construction.
        for (String version : new String[] { "0", "abc" }) {
            try {
                new Smartcard("bad", version);
                fail(version);
            } catch (SmartcardInvalidVersionException e) {
            }
        }
    }

    @Test
    public void listsCardsReadersAndServices() throws Exception {
        // The server is configured with one card type and two readers, listed in that order.
        assertEquals(Arrays.asList("CyberFlex"), list(sc.cardsConfigured()));
        assertEquals(Arrays.asList("reader0", "reader1"), list(sc.readersConfigured()));
        assertTrue(list(sc.cardServices("CyberFlex")).contains(Card.PASSTHRU_CARD_SERVICE));
        try {
            sc.cardServices("NoSuchCard");
            // An unknown card type gives SmartcardUnknownResultsException, not an empty list.
            fail();
        } catch (SmartcardUnknownResultsException e) {
        }
    }

    @Test
    public void serverProperties() throws Exception {
        sc.setProperty("test.colour", "blue");
        assertEquals("blue", sc.getProperty("test.colour"));
        List names = list(sc.properties());
        assertTrue(names.contains("test.colour"));
        // The server publishes a "<reader>.<slot>.ATR" property only for a slot that holds a card.
        // reader0's missing slot 1 reads as null, but the empty reader1 throws
        // SmartcardNoSuchPropertyException.
        assertTrue(names.contains("reader0.0.ATR"));
        assertFalse(names.contains("reader1.0.ATR"));
        assertEquals(ATR, sc.getProperty("reader0.0.ATR"));
        assertNull(sc.getProperty("reader0.1.ATR"));
        sc.deleteProperty("test.colour");
        assertNull(sc.getProperty("test.colour"));
        try {
            sc.getProperty("reader1.0.ATR");
            fail();
        } catch (SmartcardNoSuchPropertyException e) {
        }
        try {
            // A null name is rejected with SmartcardParameterErrorException.
            sc.deleteProperty(null);
            fail();
        } catch (SmartcardParameterErrorException e) {
        }
    }

    @Test
    public void clientProperties() throws Exception {
        sc.setClientProperty("colour", "red");
        sc.setClientProperty("[raw].size", "9");
        assertEquals("red", sc.getClientProperty("colour"));
        // The value stored under "[raw].size" is the one returned for "size"; the default "1" is
        // used only when no value is stored, as with "weight".
        assertEquals("9", sc.getClientProperty("size", "1"));
        assertEquals("1", sc.getClientProperty("weight", "1"));
        assertTrue(list(sc.clientProperties()).contains("colour"));
        sc.deleteClientProperty("colour");
        try {
            sc.getClientProperty("colour");
            fail();
        } catch (SmartcardNoSuchPropertyException e) {
        }
        try {
            // A null default does not give null: the missing property throws with the name in its
            // message.
            sc.getClientProperty("weight", null);
            fail();
        } catch (SmartcardException e) {
            assertEquals("Property : weight not defined", e.getMessage());
        }
    }

    @Test
    public void cardsComeAndGo() throws Exception {
        assertTrue(sc.cardPresent(new CardSpec(), READER0));
        assertFalse(sc.cardPresent(new CardSpec(), READER1));
        try {
            cardIn(sc, READER1);
            fail();
        } catch (SmartcardNoCardException e) {
        }
        try {
            // Waits 100 ms and then throws SmartcardTimeoutException, because reader1 stays empty.
            sc.waitForCardInserted(new CardSpec(), READER1, new AIDSpec(), new TimeoutSpec(0, 100));
            fail();
        } catch (SmartcardTimeoutException e) {
        }
        try {
            cardIn(sc, new ReaderSpec("nosuchreader"));
            fail();
        } catch (SmartcardReaderNotSupportedException e) {
        }
        // The default TimeoutSpec blocks until a card arrives; the sleep and the isDone check show
        // the wait has not yet returned.
        Future<Card> inserted = background(() -> sc.waitForCardInserted(new CardSpec(), READER1, new AIDSpec(), new TimeoutSpec()));
        Thread.sleep(300);
        assertFalse(inserted.isDone());
        server.insert("reader1", "CyberFlex");
        Card card = inserted.get(5, SECONDS);
        assertEquals("reader1", card.getReaderName());
        assertEquals("CyberFlex", card.getCardType());
        assertEquals(ATR, card.getATR());
        // The card in reader1 sits in slot 0.
        assertEquals(0, card.getSlotID());
        assertEquals("SerialReader", sc.getTerminalInfo("reader1", "type"));
        try {
            sc.getTerminalInfo("reader1", "colour");
            fail();
        } catch (SmartcardNoSuchPropertyException e) {
        }
        Future<Object> removed = background(() -> {
            card.waitForCardRemoved();
            return null;
        });
        Thread.sleep(300);
        assertFalse(removed.isDone());
        server.remove("reader1");
        removed.get(5, SECONDS);
        // Once the card is removed, its handle is invalid even for reading the ATR.
        try {
            card.getATR();
            fail();
        } catch (SmartcardInvalidCardHandleException e) {
        }
    }

    /**
     * The queue is thread-safe because the callbacks come from the client's listener threads, not
     * the test thread.
     */
    static CardListener listener(String name, BlockingQueue<String> heard) {
        return new CardListener() {
            public void cardInserted(Card card) {
                heard.add(name + " inserted");
            }

            public void cardRemoved(Card card) {
                heard.add(name + " removed");
            }
        };
    }

    @Test
    public void listenersHearCardsComeAndGo() throws Exception {
        BlockingQueue<String> heard = new LinkedBlockingQueue<>();
        CardListener first = listener("first", heard);
        sc.addCardListener(first);
        sc.addCardListener(listener("second", heard));
        server.insert("reader1", "CyberFlex");
        // Compared as sets because the order in which the two listeners are called is not fixed.
        assertEquals(new HashSet(Arrays.asList("first inserted", "second inserted")),
                new HashSet(Arrays.asList(heard.poll(5, SECONDS), heard.poll(5, SECONDS))));
        sc.removeCardListener(first);
        server.remove("reader1");
        assertEquals("second removed", heard.poll(5, SECONDS));
        // Nothing more arrives within 200 ms, which shows the removed listener heard no removal.
        assertNull(heard.poll(200, MILLISECONDS));
    }

    @Test
    public void blockingWaitHoldsWhileSuspended() throws Exception {
        long handle = sc.getClientHandle();
        // While the client is suspended, a blocking wait stays blocked even after a card is
        // inserted.
        sc.suspend();
        Future<Card> inserted = background(() -> sc.waitForCardInserted(new CardSpec(), READER1, new AIDSpec(), new TimeoutSpec()));
        server.insert("reader1", "CyberFlex");
        Thread.sleep(200);
        assertFalse(inserted.isDone());
        sc.resume();
        assertEquals("reader1", inserted.get(5, SECONDS).getReaderName());
        // Resuming releases the held wait and gives the client a new handle.
        assertNotEquals(handle, sc.getClientHandle());

        sc.suspend();
        Future<Card> held = background(() -> sc.waitForCardInserted(new CardSpec(), READER1, new AIDSpec(), new TimeoutSpec()));
        Thread.sleep(200);
        // Cleaning up a suspended client ends the held wait with
        // SmartcardInvalidClientHandleException.
        sc.cleanup();
        try {
            held.get(5, SECONDS);
            fail();
        } catch (ExecutionException e) {
            assertTrue(e.getCause() instanceof SmartcardInvalidClientHandleException);
        }
    }

    @Test
    public void cardPropertiesLocksAndReset() throws Exception {
        Card card = cardIn(sc, READER0);
        // Two lookups of the same card give equal Card objects, so the set holds one.
        assertEquals(1, new HashSet(Arrays.asList(card, cardIn(sc, READER0))).size());
        card.setProperty("owner", "alice");
        assertEquals("alice", card.getProperty("owner"));
        assertTrue(list(card.properties()).contains("owner"));
        card.deleteProperty("owner");
        assertNull(card.getProperty("owner"));

        Smartcard other = new Smartcard("other", "1.0");
        Card otherCard = cardIn(other, READER0);
        // A second lock by the holder gives SmartcardDoubleLockException. Another client's lock
        // times out after 100 ms, and its unlock or PIN check gives SmartcardCardLockedException
        // until the holder unlocks.
        card.lock(100);
        try {
            card.lock(100);
            fail();
        } catch (SmartcardDoubleLockException e) {
        }
        try {
            otherCard.lock(100);
            fail();
        } catch (SmartcardTimeoutException e) {
        }
        try {
            otherCard.unlock();
            fail();
        } catch (SmartcardCardLockedException e) {
        }
        try {
            new PinCardService(otherCard).validatePin("$$$$java");
            fail();
        } catch (SmartcardCardLockedException e) {
        }
        card.unlock();
        otherCard.lock(100);
        otherCard.unlock();
        other.cleanup();

        // waitForCardReset blocks until reset is called; afterwards the card still hands out
        // services.
        Future<Object> reset = background(() -> {
            card.waitForCardReset();
            return null;
        });
        Thread.sleep(300);
        assertFalse(reset.isDone());
        card.reset();
        reset.get(5, SECONDS);
        assertTrue(card.getCardService(Card.PIN_CARD_SERVICE) instanceof PinCardService);
    }
}
