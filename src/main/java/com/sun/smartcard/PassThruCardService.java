package com.sun.smartcard;

import java.util.Vector;

/**
 * This class provides PassThru Card Capability
 */
public class PassThruCardService {

    /**
     * Taken from the Card, so this service shares that card's connection.
     */
    OCFClientSocket server;
    Card card;


    /**
     * Constructor for PassThruCardService
     * @param card Card Object on which this CardService will operate
     */
    public PassThruCardService(Card card){
	this.card = card;
	server = card.getSocket();
    }

    /**
     * Hex Char to byte conversion
     */
   private byte hexCharToByte(char ch) throws SmartcardUnknownResultsException {
	// Returns the value 0..15 of one hex digit. Any other character means the reply is malformed.
	int nybble = Character.digit(ch, 16);
	if (nybble  == -1) 
	    throw new SmartcardUnknownResultsException();
	return (byte)nybble;
    }

    public static void main(String[] args) {
	Smartcard smartcard = null;
	try {
	    smartcard = new Smartcard("client1");
	    
	    Card c = smartcard.waitForCardInserted(new CardSpec(),
						   new ReaderSpec(),
						   new AIDSpec(),
						   new TimeoutSpec()
						   );
	    System.out.println("Card inserted: " + c);
	    
	    PassThruCardService pass = (PassThruCardService) 
		c.getCardService("com.sun.smartcard.PassThruCardService");
	    // The reply is printed as two status-word bytes followed by the data bytes. This assumes
	    // the array holds at least two bytes.
	    byte[] result = pass.sendCommandAPDU("Hello".getBytes());
	    
	    System.out.println("Response :");
	    if (result != null) {
		System.out.println("\tStatusWord: ");
		for(int i=0; i<2; i++)
		    System.out.print(result[i]);
		System.out.println("\tOutputData: ");
		for(int i=2; i<result.length; i++)
		    System.out.print(result[i]);
	    } else {
		System.out.println(" No Response");
	    }
	} catch (Exception e) {
            e.printStackTrace();
	}
	if (smartcard != null)
	    smartcard.cleanup();
    }
    
    /**
     * Sends a command byte array to the card and returns the response 
     * Byte Array.
     *
     * @param command ISO 7816-4 command APDU as a byte array
     * @return the response from the card as a byte array
     * @exception SmartcardException
     */
  public byte[] sendCommandAPDU (byte[] command)
      throws SmartcardException {
      
      Vector params = new Vector();
      // Order matters: client handle, card handle, then the APDU bytes, as the server reads them
      // by position.
      params.add(new Long(card.getClientHandle()));
      params.add(new Long(card.getCardHandle()));
      params.add(command);
      
      String encodedParams = OCFEncoder.encode(params);
      
      String rawResult = (String) OCFDecoder.decode(
					 server.serverResponse(
					   "CardService",
					   "PassThruCardService",
					   "sendCommandAPDU",
					   encodedParams)).elementAt(0);

      if (rawResult == null) 
	  throw new SmartcardUnknownResultsException();

      // The reply is hex text with two characters per byte, so an odd length cannot be decoded.
      int len = rawResult.length();
      if ((len%2) != 0) 
	  throw new SmartcardUnknownResultsException();
          
      byte[] result = new byte[len/2];
      // The high nibble is shifted left 4 and ORed with the low one, e.g. "9F" gives 0x9F.
      for (int i=0,j=0; i<len; i = i+2,j++) 
	  result[j] = (byte) 
	      ((hexCharToByte(rawResult.charAt(i)) << 4) |
	       (hexCharToByte(rawResult.charAt(i+1))));
      return result;
  }
}
