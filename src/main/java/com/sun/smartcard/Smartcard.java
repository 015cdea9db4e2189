package com.sun.smartcard;

import com.sun.smartcard.util.GetEnv;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Client connection to the Open Card Framework (OCF) server.
 */

public class Smartcard {
    /**
     * The version string used for version 1.0 of
     * the Open Card Framework.
     */
    public static final String VERSION1 = "1.0";

    /**
     * Set by suspend() and cleared by resume() under the object lock; getSyncResponse reads it to
     * hold blocking calls while the client is deregistered.
     */
    private boolean suspended = false;
    /**
     * Once set by cleanup() it is never cleared, so every later blocking call fails with
     * SmartcardInvalidClientHandleException.
     */
    private boolean terminated = false;
    private String clientName;
    private String  xDisplay;
    private String  filterKey;
    private float clientVersion;
    private OCFClientSocket server;
    /**
     * Assigned by register() and replaced on each resume(), so a request vector built before a
     * suspend can carry a stale handle.
     */
    private long clientHandle;
    /**
     * Guarded by the cardListeners lock so the insert and remove threads are started at most once
     * per client.
     */
    private boolean threadsRunning = false;

    protected Hashtable cardListeners = new Hashtable();
    /**
     * Static, so the most recently constructed client decides debug mode for all clients in the
     * process.
     */
    private static boolean debug = false;
    public static String OCF_CLIENT_RAW_PROPERTY_PREFIX = "[raw].";

    /**
     *  Create a connection to the Open Card Framework (OCF) server
     *  with a default client name and the default OCF version.
     *  @exception SmartcardInvalidVersionException The version string is invalid
     */
    public Smartcard() throws SmartcardException {
        this("");
    }

    /**
     *  Create a connection to the Open Card Framework (OCF) server
     *  specifying the client name and the default OCF version.
     * @param name      An identification string for the client
     *  @exception SmartcardInvalidVersionException The version string is invalid
     */
    public Smartcard(String name) throws SmartcardException {
        this(name, "1");
    }
    /**
     *  Create a connection to the Open Card Framework (OCF) server
     *  specifying the client name and the client version string.
     * @param name      An identification string for the client
     * @param version   The version string of the OCF API to use, parsed as a number.
     *
     *  @exception SmartcardInvalidVersionException The version string is invalid
     */
    public Smartcard(String name, String version) throws SmartcardException {

        if (name == null)
            clientName = new String("default");
        else
            clientName = new String(name);
        
        // The literal string "null" is treated like a missing version, so both fall back to "1".
        if ((version == null) || (version.equals("null")))
            version = "1";
        // Only the exact string "0" is rejected here; "0.0" parses to a zero version and is
        // accepted.
        if ("0".equals(version))
            throw new SmartcardInvalidVersionException();
        try {
            // Any numeric form Float accepts is allowed, for example "1.0" gives 1.0f and "2"
            // gives 2.0f.
            clientVersion = (new Float(version)).floatValue();
        } catch (NumberFormatException e) {
            throw new SmartcardInvalidVersionException();
        }

        xDisplay = GetEnv.getEnv("DISPLAY");

        // load the native library if it is not loaded yet

        try {
            // The first call to the native method fails with UnsatisfiedLinkError if the library
            // is not loaded yet; the library is then loaded and the call repeated once.
            xDisplay = getParsedDisplay(xDisplay);
        } catch (UnsatisfiedLinkError e) {
            System.loadLibrary("smartcard");
            xDisplay = getParsedDisplay(xDisplay);
        }
        
        // The filter key falls back to the parsed display, or ":0" when there is no display, so
        // the server always receives a non-null key.
        filterKey = GetEnv.getEnv("SCF_FILTER_KEY");
        if (filterKey == null)
            filterKey = (xDisplay != null ? xDisplay : ":0");

        // check for debug mode
        debug = Boolean.getBoolean("OCF_DEBUG");

        // set up the socket to the server
        server = new OCFClientSocket();

        // register with the server
        register();
    }

    /**
     * Register listeners for card event callbacks.
     *  @param listener     CardListener class that must have
     *                      <code>cardInserted</code> and/or
     *                      <code>cardRemoved</code> methods:
     *                      <pre><code>
     *                      public void cardInserted (Card card);
     *                              or
     *                      public void cardRemoved (Card card);
     *                      </code></pre>
     *  If the specified listener already exists it is not re-added.
     */
    public void addCardListener(CardListener listener)
                           throws SmartcardException {

        // ignore the listener if it is a duplicate
        cardListeners.put(listener, listener);

        // The listener is stored before this block, so the threads started here can already see
        // it.
        synchronized (cardListeners) {
            if (!threadsRunning) {
                // start threads for the client to wait on
                new CardInsertedThread(this).start();
                new CardRemovedThread(this).start();
                threadsRunning = true;
            }
        }
    }

    /**
     * Is the Card present in the reader?
     * @param c     The Card to be checked for presence
     * @param r     The ReaderSpec to be used to make the check.
     * @return <code>true</code> if the card is present and <code>false</code>
     * if the card is not present
     */
    public boolean cardPresent(CardSpec c, ReaderSpec r)
                        throws SmartcardException {

        Vector inVector = new Vector();
        inVector.add(new Long(clientHandle));
        inVector.add(c.getCardName());
        inVector.add(r.getReaderName());
        try {
            // The server signals absence by throwing SmartcardNoCardException; any other error
            // propagates instead of returning false.
            getResponse("isCardPresent", inVector);
        } catch (SmartcardNoCardException e) {
            return false;
        }
        return true;
    }

    /**
     * List all the services associated with a card. A card service is an
     * interface exported by each card implementation. A service can be implemented
     * by one or more providers.
     * @param name  The name of a card
     * @return  Enumeration of Strings containing card service names that can
     *              be instantiated on this card.
     * @exception SmartcardUnknownResultsException The server returned no list
     */
    public Enumeration cardServices(String name)
        throws SmartcardException {
        Vector inVector = new Vector();
        inVector.add(name);
        Enumeration list =
            getElements("listCardServices", inVector);
        // Unlike the other listing methods, a missing result here is an error rather than a null
        // Enumeration.
        if (list == null)
            throw new SmartcardUnknownResultsException();
        return list;
    }

    /**
     * List all of the cards configured for this client.  Returns a list of
     * card names that it is aware of.
     * @return Enumeration of card names this client is aware of.
     */
    public Enumeration cardsConfigured()
        throws SmartcardException {
        return getElements("listCardsConfigured", null);
    }
    
    /**
     * The flag is set before deregistering so a blocked getSyncResponse that wakes after the call
     * throws instead of retrying with the dropped handle; a call held by suspend() is woken.
     */
    public void cleanup () {
        
        synchronized (this) {
            terminated = true;
            notifyAll();
        }
        deregister();
    }

    /**
     * List of the current client properties.
     * @return Enumeration of the currently defined client properties.
     */
    public Enumeration clientProperties() throws SmartcardException {
        Vector inVector = new Vector();
        inVector.add(new Long(clientHandle));
        return getElements("listClientProperties", inVector);
    }

    /**
     * Checks whether debug mode is enabled.
     */
    public static boolean debugOn() {
        return debug;
    }

    /**
     * Delete a property from the client.
     * @param property The name of the property.
     */
    public void deleteClientProperty(String property)
        throws SmartcardException {
        Vector inVector = new Vector();
        inVector.add(new Long(clientHandle));
        inVector.add(property);
        getResponse("deleteClientProperty", inVector);
    }

    /**
     * Delete a server property.
     * @param property The name of the property.
     * @exception SmartcardParameterErrorException The property name is null
     */
    public void deleteProperty(String property)
        throws SmartcardException {
        if (property == null)
            throw new SmartcardParameterErrorException();
        Vector inVector = new Vector();
        inVector.add(property);
        getResponse("deleteProperty", inVector);
    }

    /**
     * deregister with the server
     */
    private void deregister() {
        Vector inVector = new Vector();
        inVector.add(new Long(clientHandle));
        try {
            getResponse("deregister", inVector);
        } catch (Exception e) {
            // Deregistration failures are printed and swallowed so cleanup() and suspend() always
            // complete.
            e.printStackTrace();
        }
    }

    /**
     * Compare two smartcard clients and return true if they are the same
     * client.
     * @param o The object to compare to this object.
     * @return <code>true</code> if the two clients are the same
     */
    public boolean equals(Object o) {
        if (!(o instanceof Smartcard))
            return false;
        // Identity is the server handle alone, so two objects registered under the same handle
        // compare equal; hashCode is not overridden to match.
        if (((Smartcard)o).clientHandle == this.clientHandle)
            return true;
        else
            return false;
    }

    /**
     * Gets the handle for this Client as a <code>long</code>. The handle value
     * is used in methods which this client makes to the Smartcard server.
     * @return The handle for this client.
     */
    protected long getClientHandle() {
        return clientHandle;
    }
    
    /**
     * Return the name of the client.
     * @return Name of this client.
     */

    public String getClientName() {
        return new String(clientName);
    }

    /**
     * Get a client property of the specified name.
     * @param property The name of the property to return
     * @return The String value of the property with the specified name
     */
    public String getClientProperty(String property)
        throws SmartcardException {
        Vector inVector = new Vector();
        inVector.add(new Long(clientHandle));
        inVector.add(property);
        return (String)getObject("getClientProperty", inVector);
    }

    /**
     * Get a raw client property.
     * @param property The property name needed without OCF_CLIENT_RAW_PROPERTY_PREFIX.
     * @param defaultValue The default value if no client property of the specified name exists.
     * @return The String value of the property with the name OCF_CLIENT_RAW_PROPERTY_PREFIX + property.
     * If the property is not defined then the value of the specified default
     * is used.
     * @exception SmartcardException The property is not defined and the default is null
     */
    public String getClientProperty(String property, String
    defaultValue) throws SmartcardException {
        String value;
        try {
            // Raw properties are stored under the "[raw]." prefix, so asking for "x" reads
            // "[raw].x".
            value = getClientProperty(Smartcard.OCF_CLIENT_RAW_PROPERTY_PREFIX +
            property);
        } catch (SmartcardException e) {
            // Any server error, not only a missing property, is replaced by the default; only a
            // null default turns it into an exception.
            value = defaultValue;
	    if (defaultValue == null)
		throw new SmartcardException("Property : "+property+" not defined");
	}
        return value;
    }

    /**
     * Return the version of the client
     * @return The version of the OCF API used to create this client.
     */

    public float getClientVersion() {
    return clientVersion;
    }


    /**
     * Utility method used to fetch the list of elements
     * returned by the server.
     * @param method        The method to invoke
     * @param inVector      The vector with the parameters
     */
    private Enumeration getElements(String method, Vector inVector)
        throws SmartcardException {

        Vector v = (Vector) getObject(method, inVector);
        return (v == null ? null: v.elements());
    }

    /**
     * Utility method used to fetch an Object returned by the server.
     * The first Object in the decoded response is expected to be the returned
     * value.
     *
     * @param method        The method to invoke
     * @param inVector      The vector with the parameters
     */
    private Object getObject(String method,
                      Vector inVector) throws SmartcardException {
        Vector response = getResponse(method, inVector);
        // An empty or missing response yields null, which callers must check for before casting or
        // enumerating.
        if (response == null || response.size() == 0) {
            return null;
        } else {
            return response.elementAt(0);
        }
    }

    /**
     * Native helper that normalizes the X display name.
     */

    private native String getParsedDisplay(String display);

    /**
     * Get a server property by name. Properties of the form
     * <i>reader.slot.ATR</i> are answered with the ATR of the card in that slot.
     * @param property The name of the property to
     *                      be returned
     * @return The String value corresponding to the specified property.
     *      <tt>null</tt> indicates that there is no property with this name.
     * @exception SmartcardNoSuchPropertyException No card is in the named reader
     */
    public String getProperty(String property)
        throws SmartcardException {
        // A name such as "r.1.ATR" is answered locally by a non-blocking probe of reader r; any
        // other shape goes to the server.
        if (property.endsWith(".ATR")) {
            String[] token = splitString(property,".");
            if (token.length == 3) {
                try {
                    Card card = waitForCardInserted(new CardSpec(),
                                                    new ReaderSpec(token[0]),
                                                    new AIDSpec(), new 
						    TimeoutSpec(
						    TimeoutSpec.NO_BLOCK,
                                                    0));
                    // When the slot in the name differs from the inserted card's slot, the lookup
                    // falls through to the server.
                    if (Integer.valueOf(token[1]).intValue() ==
                                        card.getSlotID()) {
                        return card.getATR();
                    }
                } catch (NumberFormatException e) {
                    // fall back to the server lookup
                } catch (SmartcardUnauthorizedAccessException e) {
                    // fall back to the server lookup
                } catch (SmartcardReaderNotSupportedException e) {
                    // fall back to the server lookup
                } catch (SmartcardNoCardException e) {
                    // No card in the named reader means the derived ATR property does not exist.
                    throw new SmartcardNoSuchPropertyException();
                }
            } 	    
        }
	    
        Vector inVector = new Vector();
        inVector.add(property);
        return (String)getObject("getProperty", inVector);
    }

    /**
     * Sends a request to the OCF service and decodes the reply
     * without retrying.
     * @param method        The name of the method being invoked
     * @param inVector      The vector containing the input parameters, or null
     */
    Vector getResponse(String method, Vector inVector)
        throws SmartcardException {

        String encode=null;

        // A null parameter vector is sent as a null message rather than an encoded empty list.
        if (inVector != null) {
          encode = OCFEncoder.encode(inVector);
        }
        return
          OCFDecoder.decode(server.serverResponse(
                                                 "OCF",
                                                 "OCFService",
                                                 method,
                                                 encode));
    }

    /**
     * Utility method used to fetch a response from the server.
     * The request is retried on timeouts and held while the client is suspended.
     * @param method        The name of the method being invoked
     * @param inVector      The vector containing the input parameters
     * @return The decoded response.
     * @exception SmartcardInvalidCardHandleException The cardHandle is invalid
     * @exception SmartcardInvalidClientHandleException The client was cleaned up
     */
    Vector getSyncResponse(String method, Vector inVector)
        throws SmartcardException {

        // inVector must be non-null with the client handle as element 0, because that element is
        // rewritten after a resume.
        String msg = OCFEncoder.encode(inVector);
        Vector v = null;
        String res;
        while (true) {
            try {
                // Checked on every loop pass so a timeout retry stops once cleanup() has run.
                if (terminated)
                    throw new SmartcardInvalidClientHandleException();
                if (suspended) { 
		    // block until resume() clears the flag or cleanup() ends the client
		    synchronized (this) {
			while (suspended && !terminated) {
			    System.out.println ("Thread suspended...");
			    // Woken by notifyAll() in resume(), which clears the flag only after
			    // re-registering, or in cleanup().
			    wait();
			}
			if (terminated)
			    throw new SmartcardInvalidClientHandleException();
			System.out.println ("Thread resumed");
		    }
		    // the client handle changes when re-registering
		    inVector.setElementAt (new Long (clientHandle), 0);
		    // The message is re-encoded so the retry carries the new client handle.
		    msg = OCFEncoder.encode (inVector);
		}   	
		
                res = server.serverResponse("OCF", "OCFService", method, msg);
                if (terminated)
                    throw new SmartcardInvalidClientHandleException();
                // A reply that arrives while suspended is discarded and the request is resent
                // after resume.
                if (! suspended) {
                    v =  OCFDecoder.decode(res);
                    break;
                }
            } catch (SmartcardTimeoutException e) {
                // retry again
                System.out.println(method+" timeout occured");
            } catch (SmartcardInvalidCardHandleException e) {
                // Handle errors are rethrown without a stack trace because they are the expected
                // way to end a blocking wait.
                throw e;
            } catch (SmartcardInvalidClientHandleException e) {
                throw e;
            } catch (SmartcardException e) {
                e.printStackTrace();
                throw e;
            } catch (Exception e) {
                // Non-Smartcard exceptions are printed and the request is retried, so such an
                // error can make the loop repeat indefinitely.
                e.printStackTrace();
            }
        }

        // Non-null when the loop ends normally, but may hold whatever the decoder returned for the
        // reply.
        return v;
    }


    /**
     * Get information about the Terminal attached to a reader
     */
    
    public  String getTerminalInfo (String terminalName, String info) throws SmartcardException {
	Vector params = new Vector ();
	params.add (new Long (clientHandle));
	params.add (terminalName);
	params.add (info);
	return (String) getObject ("getTerminalInfo", params);
    }


    /**
     * List all of the active clients.
     * @return Enumeration of clients
     */
    public Enumeration listClients() throws SmartcardException {
        return getElements("listClients", null);
    }

    /**
     * Test driver for the OCF Smartcard core API.
     * A sample driver to test the Open Card Interface
     */
    public static void main(String[] argv) {
        try {
            // create the Smartcard object
            Smartcard smartcard = new Smartcard("client1", "1.0");

            // test for cards configured
            Enumeration cards = smartcard.cardsConfigured();
            while ((cards != null) && cards.hasMoreElements()) {
                System.out.println("Card: "+cards.nextElement());
            }

            // test for readers configured
            Enumeration readers = smartcard.readersConfigured();
            while ((readers != null) && readers.hasMoreElements()) {
                System.out.println("Reader: "+readers.nextElement());
            }
            // test properties and client-properties
            String name = null;
            try {
                Enumeration e = smartcard.properties();
                while((e != null) && e.hasMoreElements()) {
                    name = (String)e.nextElement();
                    System.out.println("Server Property: "+name+" Value: "+smartcard.getProperty(name));
                }
            } catch (Exception e) {}

            Enumeration e = smartcard.clientProperties();
            while ((e != null) && e.hasMoreElements()) {
                name = (String)e.nextElement();
                System.out.println("Client Property: "+name+" Value: "+smartcard.getClientProperty(name));
            }

            smartcard.cardPresent(new CardSpec(), new ReaderSpec());

            // test wait for card
            Card card = smartcard.waitForCardInserted(new CardSpec(), new ReaderSpec(), new AIDSpec(), new TimeoutSpec());

            System.out.println("Name of Card inserted: "+card.getCardType());
            System.out.println("Name of Reader : "+card.getReaderName());
            System.out.println("SlotID : "+card.getSlotID());

            // check card presence again
            smartcard.cardPresent(new CardSpec(), new ReaderSpec());

            // list the services for the card
            Enumeration services = smartcard.cardServices("CyberFlex");
            while ((services != null) && services.hasMoreElements()) {
                System.out.println("CardService: "+services.nextElement());
            }

            // test properties for the card
            Enumeration properties = card.properties();
            while ((properties != null) && properties.hasMoreElements()) {
                System.out.println("Card Property: "+properties.nextElement());
            }

            // test wait for any removed
            card = smartcard.waitForAnyCardRemoved();
            System.out.println("Card removed: "+card);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Return a list of properties that the Server provides, plus an ATR
     * property for each reader that currently holds a card.
     * @return Enumeration of property Strings from the server.
     */
    public Enumeration properties() throws SmartcardException {
        // The server list is extended in place with one derived ATR property per reader holding a
        // card.
        Vector list = (Vector)
         getObject("listProperties", null);
        if (list == null) {
            list = new Vector();
        }
        Enumeration readers = readersConfigured();
        if (readers != null) {
            CardSpec cc = new CardSpec();
    AIDSpec aid = new AIDSpec();
            TimeoutSpec timeout = new TimeoutSpec(TimeoutSpec.NO_BLOCK,0);
            Card card;
            while (readers.hasMoreElements()) {
                try {
                    // A zero-timeout NO_BLOCK probe, so readers without a card throw
                    // SmartcardNoCardException at once and are skipped.
                    card = waitForCardInserted(cc, new ReaderSpec((String)
readers.nextElement()), aid, timeout);
                    // The name built here has the reader.slot.ATR shape that getProperty answers
                    // locally.
                    list.add(card.getReaderName()+"."+ card.getSlotID()+".ATR");
                } catch (SmartcardNoCardException e) {}
            }
        }
        return list.elements();
    }
    /**
     * List all of the readers configured for this client.  Returns a list of
     * reader names that it is aware of.
     * @return Enumeration of reader names this client is aware of.
     */
    public Enumeration readersConfigured()
        throws SmartcardException {
        Vector inVector = new Vector();
        inVector.add(new Long(clientHandle));
        return getElements("listReadersConfigured", inVector);
    }

    /**
     * Registers this Smartcard Client with the server.
     * The clientHandle attribute is returned by the server
     * which is a long value
     *
     * @exception SmartcardUnknownObjectException       On Unknown exceptions
     * @exception SmartcardException    Default Smartcard exception
     * @exception SmartcardServerException      has a number of subclasses
     */
    private void register()
        throws SmartcardUnknownObjectException, SmartcardException,
               SmartcardServerException {

        Vector inVector = new Vector();
        inVector.add(clientName);
        inVector.add(new Float(clientVersion));
        inVector.add(((xDisplay != null) ? xDisplay : "NULL"));
        inVector.add(filterKey);

        // Throws ClassCastException or NullPointerException if the server does not return a Long
        // first.
        clientHandle = ((Long)getObject("register", inVector)).longValue();
    }

    /**
     * Unregister callback events for a card.
     *  @param listener     CardListener class that is unregistered
     */
    public void removeCardListener(CardListener listener)
                                            throws SmartcardException {

        cardListeners.remove(listener);
    }

    /**
     * resume smartcard
     */
    public void resume() throws SmartcardException {
        // The client is registered again before waking blocked threads, so they re-encode with the
        // new handle.
        register();            // reregister 
        synchronized (this) {
            suspended = false;
            notifyAll(); 
        }
    }

    /**
     * Set a client property.
     * @param property The name of the property to set
     * @param value The value of the property to set
     */
    public void setClientProperty(String property, String value) throws SmartcardException {

        Vector inVector = new Vector();
        inVector.add(new Long(clientHandle));
        inVector.add(property);
        inVector.add(value);
        getResponse("setClientProperty", inVector);
    }

    /**
     * Set a server property.
     * @param property The property name to set
     * @param value The value associated with this named property
     */
    public  void setProperty(String property, String value) throws SmartcardException {
        Vector inVector = new Vector();
        inVector.add(property);
        inVector.add(value);
        getResponse("setProperty", inVector);
    }

    /** 
     * Util method for splitting string 
     */
    
    private String[] splitString (String prop, String delim) {
	// StringTokenizer drops empty tokens, so "a..b" gives two tokens, not three.
	StringTokenizer tokenizer = new StringTokenizer (prop,delim);
	int count = tokenizer.countTokens ();
	String result [] = new String [count];
	for (int i=0; i<count; i++) 
	    result [i] = tokenizer.nextToken();
	return result;
	
    }
    
    /**
     * Suspend the running smartcard session.
     * The client is deregistered from the server; blocking calls wait
     * until <code>resume()</code> registers the client again. Any other
     * non-blocking methods will go through.
     */    

    public void suspend () {
	synchronized (this) {
	    // The flag is raised before deregistering so blocking calls hold instead of retrying with
	    // the old handle.
	    suspended = true;
	}
	deregister ();
    }

    /**
     * Utility method used to fetch the events in progress
     */
    private Card waitForAnyCardEvent(String eventName)
            throws SmartcardException, InterruptedException
    {
        Vector inVector = new Vector();
        inVector.add(new Long(clientHandle));
        Vector v = getSyncResponse(eventName, inVector);
        if (v == null)
            return null;
        // A null result passes through as null, while an empty response is treated as an error.
        if (v.size() == 0) {
            throw new SmartcardUnknownResultsException();
        } else {
            long ret = ((Long)v.elementAt(0)).longValue();
            return new Card(this, ret);
        }
    }

    /**
     * Wait for any card to be inserted.
     *  @return The inserted card.
     */
    Card waitForAnyCardInserted()
            throws SmartcardException, InterruptedException {
        return waitForAnyCardEvent("waitForAnyCardInserted");
    }

    /**
     * Wait for any card to be removed.
     * @return The removed card.
     */
    Card waitForAnyCardRemoved()
            throws SmartcardException, InterruptedException {
        return waitForAnyCardEvent("waitForAnyCardRemoved");
    }

    /**
     * Wait for a card to be inserted that satisfies the criteria specified in
     * the parameters.  The server will monitor the cards inserted and filter
     * them against the parameters.  When one is found, return a Card.
     * @param c The CardSpec to be waited on
     * @param r The ReaderSpec to be waited on
     * @param a The AIDSpec to be waited on
     * @param timeout The TimeoutSpec for waiting
     * @exception SmartcardUnknownResultsException The server returned no card
     */

    public Card waitForCardInserted(CardSpec c, ReaderSpec r, AIDSpec a, TimeoutSpec timeout)
                   throws SmartcardException {
        Vector inVector = new Vector();
        inVector.add(new Long(clientHandle));
        inVector.add(c.getCardName());
        inVector.add(r.getReaderName());
        inVector.add(a.getAID());
        inVector.add(new Integer(timeout.getFlags()));
        inVector.add(new Integer(timeout.getTimeout()));
        Vector v;
        // Only an unlimited blocking wait, with timeout 0 and no NO_BLOCK flag, uses the retrying
        // and suspend-aware path; bounded and non-blocking waits are sent once.
        if (timeout.getTimeout() == 0 &&
            (timeout.getFlags() & TimeoutSpec.NO_BLOCK) == 0)
            v = getSyncResponse("waitForCardInserted", inVector);
        else
            v = getResponse("waitForCardInserted", inVector);
        if (v == null || v.size() == 0) {
            throw new SmartcardUnknownResultsException();
        } else {
            long ret = ((Long)v.elementAt(0)).longValue();
            return new Card(this,ret);
        }
    }

    /**
     * This is a blocking method which waits for a card removed event
     * in the Smartcard server, retrying on timeouts.
     * @param c The card to be monitored
     */

    public void waitForCardRemoved(Card c) throws SmartcardException {
            Vector inVector = new Vector();
	    inVector.add(new Long(clientHandle));
	    inVector.add(new Long(c.getCardHandle()));
	    // The reply content is ignored; returning means the removal was reported.
	    getSyncResponse("waitForCardRemoved", inVector);
    }

}
