package com.sun.smartcard;

import java.util.Vector;

/**
 * UserInfoCardService class.
 * A Service to set, get and delete user information from a Card.
 */

public  class UserInfoCardService  {

    /**
     * Each service opens its own socket instead of sharing the one owned by the Smartcard.
     */
    OCFClientSocket server;
    Card card;
    public  UserInfoCardService(Card c) throws SmartcardException {
        server = new OCFClientSocket();
	card = c;
    }

    /**
     * Deletes the user information stored on the card.
     * @param username The user information type to delete.
     */
    public void deleteUserInfo(String username) throws SmartcardException {
	Vector params = new Vector();
	// The client handle is read from the card on every call, so requests carry whatever handle the
	// card currently returns.
	params.add(new Long(card.getClientHandle()));
	params.add(new Long(card.getCardHandle()));
	params.add(username);
        String msg = OCFEncoder.encode(params);
        String res = server.serverResponse("CardService", "UserInfoCardService", "deleteUserInfo", msg);
        // Decoded only so that a server error is raised as an exception; the result itself is
        // unused.
        OCFDecoder.decode(res);
    }

    /**
     * Reads the user information stored on the card.
     * @param username The user information type to read.
     * @return The user information, or null if the server returned too little data.
     */
    public  UserInfo getUserInfo(String username) throws SmartcardException {
	Vector params = new Vector();
	params.add(new Long(card.getClientHandle()));
	params.add(new Long(card.getCardHandle()));
	params.add(username);
        String msg = OCFEncoder.encode(params);
        String res = server.serverResponse("CardService", "UserInfoCardService", "getUserInfo", msg);
        Vector v = OCFDecoder.decode(res);
        // Fewer than two elements means no usable type and name pair, reported as null instead of
        // an exception.
        if (v == null || v.size() < 2)
            return null;
        return new UserInfo((String)v.elementAt(0), (String)v.elementAt(1));
    }

    /**
     * Reads the user password stored on the card.
     * @param username The user information type to read.
     * @return The password, taken from the second element of the response.
     */
    public  String getUserPassword(String username) throws SmartcardException {
	Vector params = new Vector();
	params.add(new Long(card.getClientHandle()));
	params.add(new Long(card.getCardHandle()));
	params.add(username);
        String msg = OCFEncoder.encode(params);
        String res = server.serverResponse("CardService", "UserInfoCardService", "getUserPassword", msg);
        Vector v = OCFDecoder.decode(res);
        // Unlike getUserInfo, a null or one-element reply is not checked, so it fails with a
        // runtime exception.
        return (String)v.elementAt(1);
    }

    public static void main (String args[]) {

	Smartcard smartcard = null;
	try {
	    smartcard = new Smartcard("client1");
	    Card card = smartcard.waitForCardInserted(new CardSpec(), new ReaderSpec(), new AIDSpec(), new TimeoutSpec ());
	    System.out.println ("Card inserted: "+card);
	    // The service object comes from Card.getCardService by class name and is cast to this
	    // type.
	    UserInfoCardService ui = 
		(UserInfoCardService) card.getCardService ("com.sun.smartcard.UserInfoCardService");
	    // read from the card
	    UserInfo info = ui.getUserInfo("AAA");
	    System.out.println ("User Info: ");
	    System.out.println ("\tType: "+info.getType());
	    System.out.println ("\tUser: "+info.getName());
	    String password = ui.getUserPassword("AAA");
	    System.out.println ("User password = "+password);

	    // write to the card
	    ui.setUserInfo(new UserInfo("dtlogin", "testuser"));
	    ui.setUserPassword("dtlogin","PASSWORD");

	    // read the info back

	    info = ui.getUserInfo("dtlogin");
	    System.out.println ("User Info: ");
	    System.out.println ("\tType: "+info.getType());
	    System.out.println ("\tUser: "+info.getName());
	    password = ui.getUserPassword("dtlogin");
	    System.out.println ("User dtlogin password = "+password);
	    ui.deleteUserInfo("dtlogin");

	} catch (Exception e) {
            e.printStackTrace();
	}
	// cleanup() runs after a failed sequence as well, to deregister the client when it was
	// constructed.
	if (smartcard != null)
	    smartcard.cleanup();
    }

    /**
     * Writes user information to the card.
     * @param info The info as name and type filled in
     */
    public void setUserInfo(UserInfo info) throws SmartcardException {
	Vector params = new Vector();
	params.add(new Long(card.getClientHandle()));
	params.add(new Long(card.getCardHandle()));
	params.add(info.getType());
	params.add(info.getName());
        String msg = OCFEncoder.encode(params);
        String res = server.serverResponse("CardService", "UserInfoCardService", "setUserInfo", msg);
        // Decoded only for its error checking; the result is discarded.
        OCFDecoder.decode(res);
    }

    /**
     * Writes a user password to the card.
     * @param username The user information type to write.
     * @param password The password to store.
     */
    public void setUserPassword(String username,String password)
        throws SmartcardException {
	Vector params = new Vector();
	params.add(new Long(card.getClientHandle()));
	params.add(new Long(card.getCardHandle()));
	params.add(username);
	params.add(password);
        String msg = OCFEncoder.encode(params);
        String res = server.serverResponse("CardService", "UserInfoCardService", "setUserPassword", msg);
        OCFDecoder.decode(res);
    }
}
