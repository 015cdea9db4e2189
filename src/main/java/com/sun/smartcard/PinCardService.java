package com.sun.smartcard;

import java.util.Vector;

/**
 * This class provides Pin Verification and Changing Pin Capability
 */

 public class PinCardService {

    OCFClientSocket server;
    Card card;

    /**
     * Constructor for PinCardService
     *
     * @param card Card Object on which this CardService will operate.
     */
    public  PinCardService(Card card) throws SmartcardException {
	// Unlike PassThruCardService, this opens its own OCFClientSocket instead of using the card's.
	server = new OCFClientSocket();
	this.card = card;
    }


    /**
     * This method is used to change the Pin in the card.
     * @param oldPin String containing Current PIN.
     * @param newPin String containing PIN to change to
     * @exception Exception 
     */
    public void changePin(String oldPin,String newPin)
	throws Exception {
	Vector params = new Vector();
	params.add(new Long(card.getClientHandle()));
	params.add(new Long(card.getCardHandle()));
	// Both PINs travel as base64 text, which is an encoding, not encryption.
	params.add(oldPin);
	params.add(newPin);

	String encodedParams = OCFEncoder.encode(params);
	String result = server.serverResponse( "CardService",
					      "PinCardService",
					      "changePin",
					      encodedParams);
	// The result value is ignored. Only an exception thrown while decoding signals failure.
	OCFDecoder.decode(result);
    }
    public static void main(String[] args) {
	Smartcard smartcard = null;
	try {
	    smartcard  = new Smartcard("client1");
	    
	    Card c = smartcard.waitForCardInserted(new CardSpec(),
						  new ReaderSpec(),
						  new AIDSpec(),
						  new TimeoutSpec()
						  );
	    System.out.println("Card inserted: " + c);
      
	    PinCardService pin = (PinCardService) c.getCardService("com.sun.smartcard.PinCardService");
	    boolean validatePIN;
	    // The demo validates, changes the PIN, checks the old one, then restores it, so the card
	    // ends with its starting PIN unless a step throws.
	    validatePIN = pin.validatePin("$$$$java");
	    if (validatePIN) {
		System.out.println("Valid Pin");
	    }
	    validatePIN = pin.validateAndUnlock("$$$$java");
	    if (validatePIN) {
		System.out.println("Unlocked card");
	    }
	    pin.changePin("$$$$java","12345678");
	    validatePIN = pin.validatePin("$$$$java");
	    if (validatePIN) {
		System.out.println("Valid Pin");
	    } else {
		System.out.println("Invalid Pin");
	    }
	    pin.changePin("12345678","$$$$java");
	    validatePIN = pin.validateAndUnlock("$$$$java");
	    if (validatePIN) {
		System.out.println("Unlocked card");
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}

	if (smartcard != null)
	    smartcard.cleanup();
    }
    /**
     * This method is used to validate the pin and also 
     * retry the PIN in case of a smartcard which supports 
     * Locking.
     *
     * @param pin String containing PIN 
     * @exception Exception
     * @return boolean 
     */
    public boolean validateAndUnlock(String pin)
	throws Exception {

	Vector params = new Vector();
	params.add(new Long(card.getClientHandle()));
	params.add(new Long(card.getCardHandle()));
	params.add(pin);

	String encodedParams = OCFEncoder.encode(params);
	String result = server.serverResponse( "CardService",
					      "PinCardService",
					      "validateAndUnlock",
					      encodedParams);
	// Only SmartcardVerifyErrorException maps to false. Any other server error propagates to the
	// caller.
	try {
	    OCFDecoder.decode(result);
	    return true;
	} catch (SmartcardVerifyErrorException e) {
	    return false;
	}
    }


    /**
     * This method is used to validate the PIN
     * @param pin PIN to validate
     * @exception Exception
     * @return boolean PIN Valid/Invalid. True if PIN is valid, False otherwise
     */
    public boolean validatePin(String pin)
	throws Exception {

	Vector params = new Vector();
	params.add(new Long(card.getClientHandle()));
	params.add(new Long(card.getCardHandle()));
	params.add(pin);

	String encodedParams = OCFEncoder.encode(params);

	String result = server.serverResponse( "CardService",
					      "PinCardService",
					      "validatePin",
					      encodedParams);
	// Returns true whenever decoding succeeds, whatever the decoded values are.
	try {
	    OCFDecoder.decode(result);
	    return true;
	} catch (SmartcardVerifyErrorException e) {
	    return false;
	}
    }
}
