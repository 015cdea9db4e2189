/*
 * Stand-in for the JDK's old sun.misc.BASE64Encoder, which JDK 17 no longer has.
 * Hands on to java.util.Base64.
 */
package sun.misc;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;

public class BASE64Encoder extends CharacterEncoder {

    /**
     * Writes the base64 text in lines of at most 76 characters, each ending with a line feed.
     * Empty input gives no text.
     */
    public void encodeBuffer(byte[] aBuffer, OutputStream aStream) throws IOException {
        if (aBuffer.length == 0) {
            return;
        }
        // Always '\n' line ends, unlike the JDK's platform separator.
        aStream.write(Base64.getMimeEncoder(76, new byte[] { '\n' }).encode(aBuffer));
        aStream.write('\n');
    }
}
