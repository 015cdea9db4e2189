/*
 * Gets signatures from a card through a socket server and includes a demo that checks one on the
 * host. sign packs the client handle, card handle, key name, key type and data with OCFEncoder,
 * sends them as the SignatureCardService "sign" call, and reads the first decoded reply element as
 * hex text that parseHexString turns into raw bytes. main unlocks the card with PinCardService,
 * signs a test string, and raises the signature to the public exponent from a key file. It then
 * compares that with hashPadData's PKCS#1 block minus its leading zero byte.
 */
package com.sun.smartcard;

import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Vector;

import sun.security.util.DerOutputStream;
import sun.security.x509.AlgorithmId;

/**
 * This class provides Signature Card Capability
 */

public class SignatureCardService {

    OCFClientSocket server;
    Card card;

    /**
     * Constructor for SignatureCardService
     *
     * @param card on which SignatureCardService is to operate
     */
    public SignatureCardService(Card card) throws SmartcardException {
	// Each instance creates its own OCFClientSocket instead of taking the card's socket.
	server = new OCFClientSocket();
	this.card = card;
    }

    /**
   * Computes a hash of the given data and formats the hash into PKCS#1 type 1 format. This routine is used when the keys on the card are RSA keys.
   *
   * @param data data to be signed
   * @return the padded data
   * @exception Exception exception if any
   */
  private static byte[] hashPadData(byte[] data)
      throws Exception {
      MessageDigest sha1 = MessageDigest.getInstance("SHA1");
      
      sha1.reset();
      sha1.update(data);
      
      byte[] hashOutput = sha1.digest();
      System.out.println("length of hash " + hashOutput.length);
      
 // dos1 collects the algorithm identifier followed by the hash as an OCTET STRING, and dos wraps
 // both under tag 0x30 (SEQUENCE), giving the DigestInfo structure that PKCS#1 signs.
 DerOutputStream dos = new DerOutputStream();
 DerOutputStream dos1 = new DerOutputStream();
 AlgorithmId algorithmId = AlgorithmId.get("SHA1");
 algorithmId.encode(dos1);
 dos1.putOctetString(hashOutput);
 dos.write((byte)0x30,dos1);
      
 // 128 bytes is the block size for a 1024-bit RSA modulus.
 return padHash(dos.toByteArray(),128);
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
	    validatePIN = pin.validateAndUnlock("$$$$java");

	    if (validatePIN) {
		System.out.println("Unlocked card");
	    }

	    SignatureCardService sign = (SignatureCardService) c.getCardService("com.sun.smartcard.SignatureCardService");
	    String tmpData = "Test string for sign";
	    byte[] signedData = sign.sign("default", "RSA", tmpData.getBytes());

	    System.out.println("Signature from the card: ");
	    System.out.println("signature length:" + signedData.length);
	    printhex(signedData);
	    
	    // available() is taken as the whole file length so the key is read in one call.
	    FileInputStream fis = new FileInputStream("/tmp/rsapublic");
	    byte[] publickey = new byte[fis.available()];
	    fis.read(publickey);
	    fis.close();

	    X509EncodedKeySpec keyspec = new X509EncodedKeySpec(publickey);
	    RSAPublicKey pub = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(keyspec);
	    BigInteger pubexp = pub.getPublicExponent();
	    BigInteger mod = pub.getModulus();
	    // Signum 1 makes the signature bytes an unsigned magnitude, so a leading byte above 0x7F
	    // does not turn the value negative.
	    BigInteger	theSignature = new BigInteger(1, signedData);
	    BigInteger  decryptedData = theSignature.modPow(pubexp,mod);
	    byte[] decryptsDataArr = decryptedData.toByteArray();
      
	    System.out.println("decrypted  data on host: " +
			       decryptsDataArr.length);

	    printhex(decryptsDataArr);
	    
	    byte[] paddedArray = hashPadData(tmpData.getBytes());
      
	    System.out.println("padded on host: " +
			       paddedArray.length);

	    printhex(paddedArray);

	    byte[] forVerify = new byte[paddedArray.length-1];
	    System.arraycopy(paddedArray, 1, forVerify, 0,
			     paddedArray.length-1);
	
	    System.out.println("one short on host: " +
			       forVerify.length);

	    printhex(forVerify);

	    if (!Arrays.equals(decryptsDataArr,forVerify)) {
		System.out.println("dont match");
	    } else {
		System.out.println("Verified");
	    }
	    
	} catch (Exception e) {
	    e.printStackTrace();
	}

	if (smartcard != null)
	    smartcard.cleanup();
    }


    /**
     * Pads the hash to blocksize. The hash is also formatted as 
     * per PKCS#1 type 1 format. 
     * 0x00 0x01 0xff ... ff 0x00 hash 
     */ 
    private static byte[] padHash(byte[] hash, int blocksize) {
	byte[] temp = new byte[blocksize];
			     
	temp[0] = 0x00;
	temp[1] = 0x01;

	// The loop stops one byte before the hash. With blocksize 128 and a 35-byte hash it fills
	// indices 2 to 91 with 0xff and leaves index 92 at its default zero as the separator, and the
	// hash fills 93 to 127.
	for (int i=2; i<blocksize-1-hash.length; i++)
	    temp[i] = (byte) 0xff;

	temp[temp.length - hash.length] = 0x00;
	System.arraycopy(hash,0, temp, temp.length-hash.length, 
			 hash.length);
       
	return temp;
    }

    public static byte[] parseHexString(String inval) {
	byte[] rc = null;
	
	if (inval == null) return null;

	int len = inval.length();
	
	// An odd-length string gets a leading "0", so "ABC" parses as 0x0A, 0xBC.
	if ((len & 1) != 0) {
	    inval = "0" + inval;
	    len++;
	}
	
	rc = new byte[len / 2];
	
	int j = 0;
	for (int i = 0; i < len; j++) {
	    int firsthalf = Character.digit(inval.charAt(i++), 16);
	    int secondhalf = Character.digit(inval.charAt(i++), 16);
	    rc[j] = (byte) (firsthalf << 4 | secondhalf);
	}
	return rc;
    }

    public static void printhex (byte[] printit) {
	if (printit == null) {
	    System.out.println("array is null");
	    return;
	}
	for (int i=0; i<printit.length; i++) {
	    // Each nibble maps to '0' to '9' by adding 48, or to 'A' to 'F' by 65 plus the nibble
	    // minus 10, so 0x3C prints as "3C".
	    byte hval1 = (byte) ((printit[i] & 0xF0) >>> 4);
	    byte hval2 = (byte) (printit[i] & 0x0F);
	    
	    if (hval1 < 10)
		hval1 += 48;
	    else
		hval1 = (byte)(65 + hval1 - 10);

	    char c1 = (char)hval1;
	    System.out.print(c1);


	    if (hval2 < 10)
		hval2 += 48;
	    else
		hval2  = (byte)(65 + hval2 - 10);

	    c1 = (char)hval2;
	    System.out.print(c1);
	}
	System.out.println("\n\n");
    }


    /**
     * Sign data in the card.
     * @param keyName name of the key on the card
     * @param keytype type of the key
     * @param data Data to be signed
     * @return byte[] Signed Data
     * @exception SmartcardException
     */
    public byte[] sign(String keyName,String keytype, byte[] data)
	throws SmartcardException {
	Vector params = new Vector();
	// OCFEncoder joins these in this order with '&', encoding the Longs as "long=" and the data
	// array as "[B=" base64.
	params.add(new Long(card.getClientHandle()));
	params.add(new Long(card.getCardHandle()));
	params.add(keyName);
	params.add(keytype);
	params.add(data);

	String encodedParams = OCFEncoder.encode(params);
	String result = server.serverResponse( "CardService",
					      "SignatureCardService",
					      "sign",
					      encodedParams);
	Vector vresult = OCFDecoder.decode(result);
	// A null or empty decoded reply yields null, not an empty array.
	if (vresult == null || vresult.size() == 0) return null;
	byte[] tmp = (byte[])vresult.elementAt(0);
	// Each reply byte is widened to one char, giving hex text. A 256-character reply becomes 128
	// signature bytes.
	char arr[] = new char[tmp.length];
	for (int i=0; i<tmp.length; i++) {
	    arr[i] = (char)tmp[i];
	}
	return parseHexString(new String(arr));
    }
}
