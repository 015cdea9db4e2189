package com.sun.smartcard;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.util.Enumeration;
import java.util.Vector;

import sun.misc.BASE64Decoder;
import sun.misc.CharacterDecoder;

/**
 * KeyImportCardService provides facilities for importing keys and
 * certificates on a smartcard.
 *
 */
public class KeyImportCardService {

    /**
     * Each service instance opens its own client socket rather than reusing the Card's.
     */
    OCFClientSocket server;
    Card card;

    /**
     * Constructor.
     * @param card Card associated with this service.
     * @exception SmartcardException An error has occurred while operating on the smartcard.
     */
    public KeyImportCardService(Card card) throws SmartcardException {
        // Card.getCardService constructs this class reflectively through this single-Card
        // constructor.
        server = new OCFClientSocket();
        this.card = card;
    }

    /**
     * Import a certificate into this card.
     * @param alias Certificate alias
     * @param certificate Certificate to be stored
     * @exception SmartcardException An error has occurred while operating on the smartcard.
     */
    public void importCertificate(String alias, byte[] certificate) throws SmartcardException {
        // Format parameters
        Vector params = new Vector();
        params.add(new Long(card.getClientHandle()));
        params.add(new Long(card.getCardHandle()));
        params.add(alias);
        // The raw certificate bytes are added as is; converting them for transport is left to
        // OCFEncoder.
        params.add(certificate);
        String parameters = OCFEncoder.encode(params);
        // Get server's response
        String ret = server.serverResponse("CardService", 
			"KeyImportCardService", "importCertificate", parameters);

        // Decode server's response
        OCFDecoder.decode(ret);
    }

    /**
     * Import a private key into this card.  The key format follows the PKCS#8 format and
     * may be generated using java.security.KeyPairGenerator and the getEncoded() method.
     * @param alias Key alias
     * @param key PKCS#8 formatted private key to be stored on smartcard.
     * @exception SmartcardException An error has occurred while operating on the smartcard.
     */
    public void importPrivateKey(String alias, byte[] key) throws SmartcardException {
        // Format parameters
        Vector params = new Vector();
        params.add(new Long(card.getClientHandle()));
        params.add(new Long(card.getCardHandle()));
        params.add(alias);
        // Expected to be PKCS#8 DER bytes, as produced by getEncoded on a private key.
        params.add(key);
        String parameters = OCFEncoder.encode(params);
        // Get server's response
        String ret = server.serverResponse("CardService", 
			"KeyImportCardService", "importPrivateKey", parameters);

        // Decode server's response
        OCFDecoder.decode(ret);
    }

    /**
     * Main function for testing
     *
     */
    public static void main(String args[]) {

        Smartcard sc = null;
        try {
            sc = new Smartcard("client1", "1");
            Card card = sc.waitForCardInserted(new CardSpec(),
                new ReaderSpec(), new AIDSpec(), new TimeoutSpec());

            System.out.println("Card inserted: " + card);
            KeyImportCardService kics = (KeyImportCardService) card.getCardService(Card.KEYIMPORT_CARD_SERVICE);

            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
            // A small 512-bit RSA key keeps key generation fast in this test.
            kpg.initialize(512);

            RSAPrivateKey priv = (RSAPrivateKey) kpg.generateKeyPair().getPrivate();
            // RSA private keys encode as PKCS#8, which is the format importPrivateKey expects.
            kics.importPrivateKey("testalias", priv.getEncoded());
         
            kics.importCertificate("testcert", readCertFromFile("/tmp/certfile"));       

            kics.readCertificates();
       
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Exit all threads and free up Smartcard resources
        if (sc != null) sc.cleanup();
    }

    /**
     * Convenience function for testing.  Read base64 encoded
     * certificate from desired file.
     */
    private static byte[] readCertFromFile(String filename) throws IOException{
          // Accepts either a PEM block with BEGIN and END marker lines or bare base64 lines.
          // Returns null only when the file cannot be opened.
          String line;
          StringBuffer contents = new StringBuffer();
          BufferedReader input = null;
          InputStream in = null;

          try {
             in = new FileInputStream(filename);
          } catch (FileNotFoundException fnfe) {
             System.out.println(fnfe.getMessage() );
             return null;
          }
          input = new BufferedReader(new InputStreamReader(in));

          // read and fill output array
          line = input.readLine();

          // With a BEGIN marker, the lines up to the END marker are collected. Without one, the
          // first line is itself data, and reading stops at the END marker or end of file.
          if (line.compareTo("-----BEGIN CERTIFICATE-----") == 0){
              while ((line = input.readLine()).compareTo("-----END CERTIFICATE-----") != 0){
                 contents.append(line);
              }
          }else{
              do {
                  contents.append(line);
                  line = input.readLine();
              }while (line != null && line.compareTo("-----END CERTIFICATE-----") != 0);
          }

          CharacterDecoder base64dec = new BASE64Decoder();
          // The lines are joined without separators before base64 decoding, so the line breaks
          // inside the block do not reach the decoder.
          byte certificate[] =  base64dec.decodeBuffer(contents.toString());

          in.close();
          input.close();
          return certificate;
    }

    /**
     * Get an enumeration of the certificates contained on this card.
     * @return Enumeration of certificates
     * @exception SmartcardException An error has occurred while operating on the smartcard.
     */
    public Enumeration readCertificates() throws SmartcardException {
        // Format parameters
        Vector params = new Vector();
        params.add(new Long(card.getClientHandle()));
        params.add(new Long(card.getCardHandle()));
        String parameters = OCFEncoder.encode(params);

        // Get server's response
        String ret = server.serverResponse("CardService", 
			"KeyImportCardService", "readCertificates", parameters);
        // Decode server's response
        Vector results = OCFDecoder.decode(ret);
        
        // Unlike most calls here, an empty reply is treated as an error instead of returning null.
        if (results == null || results.size() == 0){
            throw new SmartcardException("Unknown results");
        }

        // The first value must be a decoded "list"; the enumeration yields its space-separated
        // String tokens.
        return ((Vector) results.elementAt(0)).elements();
    }

}
