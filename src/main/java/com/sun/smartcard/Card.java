package com.sun.smartcard;

import java.lang.reflect.Constructor;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The Card class provides an instance of a smartcard.
 * Card objects are returned by calling one of the Smartcard class's
 * <i>waitForCard</i> methods.
 * <p>
 * Generic methods for accessing card properties are provided.  Also
 * provided are facilities for locking and resetting the card, and for
 * getting information about which card slot the card resides in.
 * Additionally, this class provides access to card-specific functions
 * which are implemented using CardServices.
 * <p>
 *
 * @see Smartcard
 */
public class Card {

    /**
     * Supplies the client handle sent with most requests and the getResponse path used for card
     * data, locking and reset.
     */
    private Smartcard sc;
    private long cardHandle;
    private OCFClientSocket server;

    /**
     * Name of service allowing the modification of the PIN.
     */
    public static final String PIN_CARD_SERVICE = "com.sun.smartcard.PinCardService";

    /**
     * Name of service giving access to user info on the card.
     */
    public static final String USERINFO_CARD_SERVICE = "com.sun.smartcard.UserInfoCardService";

    /**
     * Name of service allowing the user to import keys and certificates
     * into the smartcard.
     */
    public static final String KEYIMPORT_CARD_SERVICE = "com.sun.smartcard.KeyImportCardService";

    /**
     * Name of service allowing the management of cardlets on the smartcard.
     */
    public static final String CARDLETADMIN_CARD_SERVICE = "com.sun.smartcard.CardletAdminCardService";

    /**
     * Name of service allowing for getting the signature of a given byte[].
     */
    public static final String SIGNATURE_CARD_SERVICE = "com.sun.smartcard.SignatureCardService";

    /**
     * Name of service allowing smartcard communication to a given cardlet.
     */
    public static final String PASSTHRU_CARD_SERVICE = "com.sun.smartcard.PassThruCardService";

    /**
     * Blocked so that every Card carries a Smartcard and a card handle.
     */
    private Card() { }

    /**
     * Each Card opens its own client socket, which resolves the local host and throws
     * SmartcardServerException if that fails.
     */
    protected Card(Smartcard s, long cardh) throws SmartcardException  {
        sc = s;
        cardHandle = cardh;
        server = new OCFClientSocket();
    }

    /**
     * Delete named property from the card.
     * @param key Name of property
     * @exception SmartcardException A Smartcard error has occurred.
     */
    public void deleteProperty(String key) throws SmartcardException {
        // Format parameters
        Vector params = new Vector();
        // Parameters are encoded in the order added: client handle, card handle, then the property
        // name.
        params.add(new Long(sc.getClientHandle()));
        params.add(new Long(cardHandle));
        params.add(key);
        // The decoded values are discarded; decode throws on any status other than success, so
        // reaching the end means the delete succeeded.
        String parameters = OCFEncoder.encode(params);

        // Get server's response
        String ret = server.serverResponse("OCF",
                "OCFService","deleteCardProperty", parameters);
        // Decode server's response
        OCFDecoder.decode(ret);
    }

    /**
     * Checks if this Card object corresponds to the supplied Card object.  Two
     * Card objects are equal if their card handles are equal.
     * @param o Supplied Card object
     * @return True if equals, false if doesn't
     */
    public boolean equals(Object o) {
        // Identity is the card handle alone; two Cards from different Smartcard clients with the
        // same handle compare equal.
        if (!(o instanceof Card)){
            return false;
        }
        if ( ((Card)o).cardHandle == this.cardHandle){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Hashes the card handle, so that equal Cards have equal hash codes.
     */
    public int hashCode() {
        return (int) (cardHandle ^ (cardHandle >>> 32));
    }

    /**
     * Get Answer-To-Reset from card.
     * @return Answer To Reset string
     * @exception SmartcardException A Smartcard error has occurred.
     */
    public String getATR() throws SmartcardException {
        // Null when the server returns no values, since getCardData returns null and the cast
        // passes it through.
        return (String) getCardData("getATR");
    }


    /**
     * Gets card data from server using the specified method name.
     */
    private Object getCardData(String method) throws SmartcardException {
        // Format parameters
        Vector params = new Vector();
        // Only the card handle is added here, unlike the property calls, which also send the
        // client handle.
        params.add(new Long(cardHandle));

        // Get server's response
        Vector results = sc.getResponse(method, params);

        // Return it
        if (results == null || results.size() == 0) {
            // An empty reply yields null rather than an exception.
            return null;
        }
        return results.elementAt(0);
    }

    protected long getCardHandle() { return cardHandle; }

    /**
     * Get the name of the card.
     * @return Card name
     * @exception SmartcardException A Smartcard error has occurred.
     */
    public String getCardName() throws SmartcardException {
        // The card name is the card type; there is no separate request.
        return getCardType();
    }


    /**
     * Get card service implementation of a given type.
     * @exception Exception Thrown if error occurs.
     */
    public Object getCardService(String type) throws Exception {
        // The type must name a class with a public constructor taking exactly one Card. Lookup,
        // missing-constructor and constructor failures all reach the caller as Exception.
        Class c = Class.forName(type);
        Class[] param = { Class.forName("com.sun.smartcard.Card") };
        Constructor cons = c.getConstructor(param);
        Object[] args = { this };
        return cons.newInstance(args);
    }


    /**
     * Get the type of the card.
     * @return Card type
     * @exception SmartcardException A Smartcard error has occurred.
     */
    public String getCardType() throws SmartcardException {
        return (String) getCardData("getCardType");
    }

    protected long getClientHandle() {
        return sc.getClientHandle();
    }

    /**
     * Get the value of a card property.
     * @param key Property name
     * @exception SmartcardException A Smartcard error has occurred.
     */
    public String getProperty(String key) throws SmartcardException {
        // Format parameters
        Vector params = new Vector();
        params.add(new Long(sc.getClientHandle()));
        params.add(new Long(cardHandle));
        params.add(key);
        String parameters = OCFEncoder.encode(params);

        // Get server's response
        String ret = server.serverResponse("OCF", "OCFService",
                                "getCardProperty", parameters);
        // Decode server's response
        Vector results = OCFDecoder.decode(ret);
        if (results == null || results.size() == 0) {
            return null;
        }

        return (String) results.elementAt(0);
    }

    /**
     * Get the name of the card reader.
     * @return The name of the reader associated with this card.
     * @exception SmartcardException A Smartcard error has occurred.
     */
    public String getReaderName() throws SmartcardException {
        return (String) getCardData("getReaderName");
    }

    /**
     * Get the card reader slot ID.
     * @return The slot ID on which this card was inserted.
     * @exception SmartcardException A Smartcard error has occurred.
     */
    public int getSlotID() throws SmartcardException {
        // The decoder returns Integer for an "int" or "slotid" value. A reply with no values gives
        // null here, and unboxing null throws NullPointerException.
        return ((Integer) getCardData("getSlotID")).intValue();
    }

    /**
     * Package access so code in this package can reuse this card's socket.
     */
    OCFClientSocket getSocket() { return server; }

    /**
     * Acquire lock of the given type for this card.
     * @param type Lock type
     * @exception SmartcardException A Smartcard error has occurred.
     */
    public void lock(int type) throws SmartcardException {
        // Format parameters
        Vector params = new Vector();
        params.add(new Long(sc.getClientHandle()));
        params.add(new Long(cardHandle));
        // The lock type goes to the server widened to a Long.
        params.add(new Long(type));

        // Get server's response
        sc.getResponse("lock", params);
        return;
    }


    /**
     * For testing purposes.
     */
    public static void main(String args[]) {
        Card card = null;
        Smartcard sc = null;
        try {
            sc = new Smartcard();
            card = sc.waitForCardInserted(new CardSpec(),
                new ReaderSpec(), new AIDSpec(), new TimeoutSpec(TimeoutSpec.NO_BLOCK, 0));
            System.out.println("cardname=" + card.getCardType());
            System.out.println("ATR=" + card.getATR());
            System.out.println("ReaderName=" + card.getReaderName());
            System.out.println("SlotID=" + card.getSlotID());
            card.lock(5);
            System.out.println("Card locked");
            try {
                // Asking for a second lock while one is held is expected to raise
                // SmartcardDoubleLockException.
                card.lock(1);
            } catch (SmartcardDoubleLockException sdle) {
				System.out.println("Already holding a lock");
			}
            try { Thread.sleep(10000); } catch (InterruptedException ie) { ie.printStackTrace(); }

            card.unlock();
            System.out.println("Card unlocked");
            card.unlock();
        } catch (SmartcardException sp) { sp.printStackTrace(); }

        // Runs after a SmartcardException too, so Smartcard resources are released either way.
        if (sc != null) sc.cleanup();
    }


    /**
     * Get enumeration of card properties.
     * @exception SmartcardException A Smartcard error has occurred.
     */
    public Enumeration properties() throws SmartcardException {
        // Format parameters
        Vector params = new Vector();
        params.add(new Long(sc.getClientHandle()));
        params.add(new Long(cardHandle));
        String parameters = OCFEncoder.encode(params);

        // Get server's response
        String ret = server.serverResponse("OCF", "OCFService",
                            "listCardProperties", parameters);
        // Decode server's response
        Vector results = OCFDecoder.decode(ret);
        // decode returns either null or a vector with at least one value, so elementAt(0) below
        // cannot run on an empty vector.
        if (results == null) {
            return null;
        }
        Object r = results.elementAt(0);
        if (r == null) return null;
        // The first value must be a decoded "list"; any other type makes this cast throw
        // ClassCastException.
        return ((Vector) r).elements();
    }


    /**
     * Reset card.
     * @exception SmartcardException A Smartcard error has occurred.
     */
    public void reset() throws SmartcardException {

        // Format parameters
        Vector params = new Vector();
        params.add(new Long(sc.getClientHandle()));
        params.add(new Long(cardHandle));

        // Get server's response
        sc.getResponse("reset", params);
        return;
    }

    /**
     * Set or add a card property.
     * @param name Property name
     * @param value Property value
     * @exception SmartcardException A Smartcard error has occurred.
     */
    public void setProperty(String name, String value) throws SmartcardException {
        // Format parameters
        Vector params = new Vector();
        params.add(new Long(sc.getClientHandle()));
        params.add(new Long(cardHandle));
        params.add(name);
        params.add(value);
        String parameters = OCFEncoder.encode(params);

        // Get server's response
        String ret = server.serverResponse("OCF", 
					"OCFService","setCardProperty", parameters);
        // Decode server's response
        OCFDecoder.decode(ret); // just need to check for errors
    }


    /**
     * Get card description.
     * @return Description of card
     */
    public String toString() {
        // Needs sc, so it only works on Cards built through the protected constructor.
        return new String("Client Handle: " + sc.getClientHandle() +
                            " Card Handle: " + cardHandle);
    }


    /**
     * Release lock on card.
     * @exception SmartcardException A Smartcard error has occurred.
     */
    public void unlock() throws SmartcardException {
        // Format parameters
        Vector params = new Vector();
        params.add(new Long(sc.getClientHandle()));
        params.add(new Long(cardHandle));

        // Get server's response
        sc.getResponse("unlock", params);
        return;
    }


    /**
     * Wait for card removed from slot.  Method will return when card is removed
     * from slot.
     * @exception SmartcardException A Smartcard error has occurred.
     */
    public void waitForCardRemoved() throws SmartcardException {
        // Delegates to the Smartcard that produced this card and passes this card as the one to
        // watch.
        sc.waitForCardRemoved(this);
    }

    
    /**
     * Wait for card reset.  Method is synchronous and will return after the
     * the card is reset.
     * @exception SmartcardException A Smartcard error has occurred.
     */
    public void waitForCardReset() throws SmartcardException {
        // Format parameters
        Vector params = new Vector();
        params.add(new Long(sc.getClientHandle()));
        params.add(new Long(cardHandle));

        // wait for synchronous response
        sc.getSyncResponse("waitForCardReset", params);
        return;
    }
}
