/*
 * Fans terminal events out to registered listeners, each on its own thread. Every listener gets a
 * TerminalEventRegistration holding its event mask, a FIFO queue and a thread that drains the
 * queue and calls the listener outside any lock, so a slow listener holds up only its own events.
 * The dispatcher's monitor guards the listener table, isActive and isCardPresent. activate must
 * run before listeners can be added or removed, init sets the card state that new listeners hear
 * first, and setOwner supplies the terminal every callback receives. passivate closes all
 * registrations and empties the table.
 */
package com.sun.smartcard.scf;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

class TerminalEventDispatcher {
    private static final String CLASSNAME = "TerminalEventDispatcher";

    static final int EVENT_CARDINSERTED = Terminal.EVENT_CARDINSERTED;
    static final int EVENT_CARDREMOVED  = Terminal.EVENT_CARDREMOVED;
    static final int EVENT_TERMINALCLOSED = Terminal.EVENT_TERMINALCLOSED;
    static final int EVENT_COMMUNICATIONERROR = Terminal.EVENT_COMMUNICATIONERROR;
    static final int EVENT_CARDRESET = Terminal.EVENT_CARDRESET;
    static final int EVENT_CARDPRESENT = Terminal.EVENT_CARDPRESENT;
    static final int EVENT_CARDABSENT = Terminal.EVENT_CARDABSENT;
    /**
     * Bitwise OR of the seven event codes; as a mask it lets a registration receive every event,
     * since enqueueEvent keeps an event only when mask & event is non-zero.
     */
    static final int EVENT_ALL = EVENT_CARDINSERTED |
                                 EVENT_CARDREMOVED |
                                 EVENT_TERMINALCLOSED |
                                 EVENT_COMMUNICATIONERROR |
                                 EVENT_CARDRESET |
                                 EVENT_CARDPRESENT |
                                 EVENT_CARDABSENT;

    /**
     * Code-to-name table used only by getEventName for log output.
     */
    private static Event[] events = {
            new Event(EVENT_CARDINSERTED, "CardInserted"),
            new Event(EVENT_CARDREMOVED, "CardRemoved"),
            new Event(EVENT_TERMINALCLOSED, "TerminalClosed"),
            new Event(EVENT_COMMUNICATIONERROR, "CommunicationError"),
            new Event(EVENT_CARDRESET, "CardReset"),
            new Event(EVENT_CARDPRESENT, "CardPresent"),
            new Event(EVENT_CARDABSENT, "CardAbsent") };

    /* ----------------------------------------------------------------------- */
    private HashMap listeners;
    /**
     * Passed as the argument of every listener callback; null until setOwner is called.
     */
    private Terminal owner;
    /**
     * Card state that decides whether a new listener's first event is CardPresent or CardAbsent;
     * written by init, cardInserted and cardRemoved.
     */
    private boolean isCardPresent;
    /**
     * False until activate and again after passivate; while false, listeners can't be added or
     * removed and notifyListeners drops events.
     */
    private boolean isActive;

    private Logger logger;

    /* ----------------------------------------------------------------------- */

    TerminalEventDispatcher() {
        logger = Logger.createLogger(CLASSNAME);
        listeners =  new HashMap();
        isActive = false;
    }

    synchronized void activate() {
        logger.log("activate", "");
        isActive = true;
    }

    /**
     * The registration is built outside the monitor; its thread start, initial state event and
     * table entry all happen inside it. A listener already registered is replaced: its old
     * registration is marked removed, so its thread exits without calling terminalClosed. Example:
     * with mask EVENT_CARDINSERTED alone, the initial CardPresent or CardAbsent fails the mask
     * check and is never queued.
     */
    void addEventListenerAndDispatchInitialStateEvent(TerminalEventListener listener, int mask) throws InvalidStateException {
        logger.log("addEventListener", "");
        TerminalEventRegistration reg = new TerminalEventRegistration(listener, mask);

        synchronized (this) {
            if (!isActive) {
                throw new InvalidStateException();
            }
            // Starting the thread before anything is queued is fine: dispatchEvents checks the
            // queue before it waits, so an event queued first is still seen.
            reg.activate();

            /* Must be done in this synchronized section to ensure that no other
               events may be sent to the new listener
               before this event is sent */
            reg.enqueueEvent(isCardPresent ? EVENT_CARDPRESENT : EVENT_CARDABSENT);

            TerminalEventRegistration old = (TerminalEventRegistration) listeners.put(listener, reg);
            if (old != null) {
                old.listenerRemoved();
            }
        }
    }

    /**
     * State change and event happen under one monitor, so a listener added concurrently gets
     * either the old state followed by this event, or the new state and no CardInserted;
     * cardRemoved works the same way.
     */
    synchronized void cardInserted() {
        isCardPresent = true;
        notifyListeners(EVENT_CARDINSERTED);
    }

    synchronized void cardRemoved() {
        isCardPresent = false;
        notifyListeners(EVENT_CARDREMOVED);
    }

    /**
     * Only logs; registrations are shut down by passivate, not here.
     */
    void close() {
        logger.log("close", "");
    }

    /**
     * Linear scan of events; any code not in the table, such as EVENT_ALL, gives null, which the
     * log messages print as "null".
     */
    private String getEventName(int event) {
        for (int i = 0; i < events.length; i++) {
            if (events[i].eventType == event) {
                return events[i].eventName;
            }
        }
        return null;
    }

    /**
     * Not synchronized; sets the card state reported to listeners added afterwards.
     */
    void init(boolean isInitialCardPresent) {
        logger.log("init", "");
        isCardPresent = isInitialCardPresent;
    }

    /**
     * Only queues the event on each registration, which filters it by its own mask; the callbacks
     * run later on the registrations' threads.
     */
    synchronized void notifyListeners(int event) {
        logger.log("notifyListeners", "event=" + getEventName(event));

        /* Events arriving after passivate are silently ignored. */
        if (!isActive) {
            return;
        }

        Enumeration e = Collections.enumeration(listeners.values());
        while (e.hasMoreElements()) {
            TerminalEventRegistration reg = (TerminalEventRegistration) e.nextElement();
            reg.enqueueEvent(event);
        }
    }

    /**
     * Each closed registration's thread exits once it sees the closed flag; if events were still
     * queued and its mask includes TerminalClosed, it calls terminalClosed instead of delivering
     * them. Afterwards add and remove calls throw InvalidStateException until activate runs again.
     */
    synchronized void passivate() {
        logger.log("passivate", "");
        isActive = false;

        Iterator i = listeners.values().iterator();
        while (i.hasNext()) {
            TerminalEventRegistration reg = (TerminalEventRegistration) i.next();
            reg.close();
        }
        listeners.clear();
    }

    /**
     * A listener that isn't registered gives a null reg and nothing else happens.
     */
    void removeEventListener(TerminalEventListener listener) throws InvalidStateException {
        logger.log("removeEventListener", "");
        TerminalEventRegistration reg;

        synchronized (this) {
            if (!isActive) {
                throw new InvalidStateException();
            }

            /* The listener is removed from the listeners table here; its
               listenerRemoved method is then called outside the event
               dispatcher object monitor. */
            reg = (TerminalEventRegistration) listeners.remove(listener);
        }
        // listenerRemoved sets the removed flag before closing, so after any callback already
        // running, the thread exits without calling terminalClosed.
        if (reg != null) {
            reg.listenerRemoved();
        }
    }

    void setOwner(Terminal owner) {
        this.owner = owner;
    }

    /* ----------------------------------------------------------------------- */

    private static class Event {
        int eventType;
        String eventName;

        Event (int eventType, String eventName) {
            this.eventType = eventType;
            this.eventName = eventName;
        }
    }

    /**
     * Per-listener queue plus delivery thread; its own monitor guards the queue and both flags,
     * and enqueueEvent and close notify the thread waiting on it.
     */
    private class TerminalEventRegistration {
        private TerminalEventListener listener;
        private int eventMask;
        /**
         * FIFO of boxed event codes that already passed the mask check.
         */
        private LinkedList receivedEvents;
        private boolean isActive;
        /**
         * Set only by listenerRemoved; keeps the thread from calling terminalClosed.
         */
        private boolean isListenerRemoved;

        TerminalEventRegistration(TerminalEventListener listener, int eventMask) {
            this.listener = listener;
            this.eventMask = eventMask;
            receivedEvents = new LinkedList();
            isActive = true;
            isListenerRemoved = false;
        }

        void activate() {
            Thread t = new Thread(new Runnable() {
                public void run() {
                    dispatchEvents();
                }
            });
            t.start();
        }

        void close() {
            logger.log("TerminalEventRegistration.close", "");

            synchronized (this) {
                isActive = false;
                notify();
            }
        }

        /**
         * Each pass takes one event under the registration's monitor, then calls the listener
         * after releasing it, so enqueueEvent and close never wait on a callback. Example: closed
         * with [CardInserted] queued, mask EVENT_ALL, not removed: CardInserted is dropped,
         * terminalClosed is called once and the thread ends.
         */
        private void dispatchEvents() {
            int event;

            while (true) {
                synchronized (this) {
                    while (true) {
                        // The queue is checked before waiting, so events queued before this thread
                        // first got the monitor are not missed.
                        if (receivedEvents.size() != 0) {
                            // Once closed, queued events are discarded. Only TerminalClosed may be
                            // delivered, if the mask includes it and the listener was not removed.
                            if (isActive) {
                                event = ((Integer) receivedEvents.removeFirst()).intValue();
                                break;
                            }

                            // Flush the stream of events
                            if ((eventMask & EVENT_TERMINALCLOSED) != 0 && !isListenerRemoved) {
                                event = EVENT_TERMINALCLOSED;
                                break;
                            } else {
                                return;  // This thread exits
                            }
                        }

                        if (!isActive) {
                            return;  // This thread exits
                        }

                        try {
                            wait();
                        } catch (InterruptedException ie) {
                            // An interrupt is printed and the loop re-checks the queue and flags
                            // instead of ending the thread.
                            ie.printStackTrace();
                            continue;
                        }

                        // After removal the thread exits even if events are still queued.
                        if (isListenerRemoved) {
                            return;  // This thread exits
                        }
                    }
                }

                logger.log("TerminalEventRegistration.dispatchEvents", "event=" + getEventName(event));

                // Call the callback method (outside connection with the monitor)
                try {
                    switch (event) {
                    case EVENT_CARDINSERTED:
                        listener.cardInserted(owner);
                        break;
                    case EVENT_CARDREMOVED:
                        listener.cardRemoved(owner);
                        break;
                    case EVENT_TERMINALCLOSED:
                        listener.terminalClosed(owner);
                        return;  // This thread exits
                    case EVENT_COMMUNICATIONERROR:
                        listener.communicationErrorOccured(owner);
                        break;
                    case EVENT_CARDRESET:
                        listener.cardReset(owner);
                        break;
                    case EVENT_CARDPRESENT:
                        listener.cardPresent(owner);
                        break;
                    case EVENT_CARDABSENT:
                        listener.cardAbsent(owner);
                        break;
                    // Codes not listed are ignored.
                    default:
                        break;
                    }
                } catch (Exception ex) {
                    // An exception thrown by a listener is printed and the loop goes on to the
                    // next event.
                    ex.printStackTrace();
                }
            }
        }

        void enqueueEvent(int event) {
            // eventMask never changes after construction, so this filter needs no lock.
            if ((eventMask & event) == 0) {
                return;
            }

            synchronized (this) {
                receivedEvents.addLast(new Integer(event));
                // Wakes the delivery thread if it is blocked in wait.
                notify();
            }
        }

        /**
         * Synchronized so the flag and the close take effect together; close re-enters the same
         * monitor, which Java allows.
         */
        synchronized void listenerRemoved() {
            isListenerRemoved = true;
            close();
        }
    }
}
