package com.sun.smartcard;

import java.util.Hashtable;
import java.util.Vector;

/**
 * CardletAdminCardService allows the management of applets on a smartcard.
 */

public class CardletAdminCardService {

    /**
     * Each service instance owns a separate client socket from the one held by its Card.
     */
    OCFClientSocket server;
    Card card;

    /**
     * Constructor.
     * @exception SmartcardException An error has occurred while operating on the smartcard.
     */
    public CardletAdminCardService(Card card) throws SmartcardException {
        // This single-Card signature is the one Card.getCardService looks up by reflection.
        server = new OCFClientSocket();
        this.card = card;
    }

    /**
     * List the applets loaded on this card.
     * @return Vector of applet names
     * @exception SmartcardException An error has occurred while operating on the smartcard.
     */
    public Vector listApplets() throws SmartcardException {
        // Format parameters
        Vector params = new Vector();
        // Sent in the same order as Card's own requests: client handle, then card handle.
        params.add(new Long(card.getClientHandle()));
        params.add(new Long(card.getCardHandle()));
        String parameters = OCFEncoder.encode(params);
        // Get server's response
        String ret = server.serverResponse("CardService", "CardletAdminCardService", "listApplets", parameters);

        // Decode server's response
        // Null when the server returns no values; otherwise one element per value line, so a
        // "list" value arrives as a nested Vector.
        return OCFDecoder.decode(ret);
    }

    /**
     * Load an applet onto the this card.
     * @param appletSpec The specification of the applet
     * @param args Hashtable of arguments to be passed to the applet constructor.
     * @exception SmartcardException An error has occurred while operating on the smartcard.
     */
    public void loadApplet(String appletSpec, Hashtable args) throws SmartcardException {

        // Format parameters
        Vector params = new Vector();
        params.add(new Long(card.getClientHandle()));
        params.add(new Long(card.getCardHandle()));
        // A null spec is sent as an empty string so the encoder always receives a String. args is
        // passed as given.
        if (appletSpec == null){
            appletSpec = new String("");
        }
        params.add(appletSpec);
        params.add(args);

        String parameters = OCFEncoder.encode(params);
        // Get server's response
        String ret = server.serverResponse("CardService", "CardletAdminCardService", "loadApplet", parameters);

        // Decode server's response
        OCFDecoder.decode(ret);
    }


    public static void main(String args[]) {

        String appletName = null;
        Smartcard sc = null;
        try {
            sc = new Smartcard("client1");
            Card card = sc.waitForCardInserted(new CardSpec(),
                new ReaderSpec(), new AIDSpec(), new TimeoutSpec());

            System.out.println("Card inserted: " + card);
            CardletAdminCardService cas = (CardletAdminCardService) card.getCardService(Card.CARDLETADMIN_CARD_SERVICE);

            Hashtable props = new Hashtable();
            props.put("prop1","val1");
            props.put("pro21","val2");

            // appletName is null, so this sends an empty applet spec.
            cas.loadApplet(appletName, props);

            Vector applets = cas.listApplets();
            for (int i=0;i<applets.size();i++){
                System.out.println("Applet " + i + ":" + applets.elementAt(i));
            }

            // Unloads whatever the server listed first.
            cas.unloadApplet(appletName, (String)applets.elementAt(0));

            applets = cas.listApplets();
            for (int i=0;i<applets.size();i++){
                System.out.println("Applet " + i + ":" + applets.elementAt(i));
            }

            cas.unloadAllApplets(appletName);

            applets = cas.listApplets();
            // listApplets returns null rather than an empty Vector when the server sends no
            // values.
            if (applets == null){
                System.out.println("No applets on card");
            }else{
                for (int i=0;i<applets.size();i++){
                    System.out.println("Applet " + i + ":" + applets.elementAt(i));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Exit all threads and free up Smartcard resources
        if (sc != null) sc.cleanup();
    }

    /**
     * Unload all the applets from this card.
     * @param applet Applet name
     * @exception SmartcardException An error has occurred while operating on the smartcard.
     */
    public void unloadAllApplets(String applet) throws SmartcardException {
        // Format parameters
        Vector params = new Vector();
        params.add(new Long(card.getClientHandle()));
        params.add(new Long(card.getCardHandle()));
        params.add(applet);
        String parameters = OCFEncoder.encode(params);
        // Get server's response
        String ret = server.serverResponse("CardService", "CardletAdminCardService", "unloadAllApplets", parameters);

        // Decode server's response
        OCFDecoder.decode(ret);
    }

    /**
     * Unload an applet from the this card.
     * @param applet The name of the applet to unload from the card
     * @param classToUnload The name of the class on the applet to unload
     * @exception SmartcardException An error has occurred while operating on the smartcard.
     */
    public void unloadApplet(String applet, String classToUnload) throws SmartcardException {
        // Format parameters
        Vector params = new Vector();
        params.add(new Long(card.getClientHandle()));
        params.add(new Long(card.getCardHandle()));
        params.add(applet);
        params.add(classToUnload);
        String parameters = OCFEncoder.encode(params);
        // Get server's response
        String ret = server.serverResponse("CardService", "CardletAdminCardService", "unloadApplet", parameters);

        // Decode server's response
        OCFDecoder.decode(ret);
    }

}
