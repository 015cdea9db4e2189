/*
 * Stand-in for the JDK's old sun.misc.BASE64Decoder, which JDK 17 no longer has.
 * Hands on to java.util.Base64.
 */
package sun.misc;

import java.io.IOException;
import java.util.Base64;

public class BASE64Decoder extends CharacterDecoder {

    /**
     * Decodes base64 text; line breaks in it are skipped.
     * @exception IOException The text is not base64.
     */
    public byte[] decodeBuffer(String inputString) throws IOException {
        try {
            return Base64.getMimeDecoder().decode(inputString);
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage());
        }
    }
}
