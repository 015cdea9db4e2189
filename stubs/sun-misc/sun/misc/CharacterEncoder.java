/*
 * Stand-in for the JDK's old sun.misc.CharacterEncoder, which JDK 17 no longer has.
 * Only the member that the client code calls.
 */
package sun.misc;

import java.io.IOException;
import java.io.OutputStream;

public abstract class CharacterEncoder {

    /**
     * Encodes the bytes and writes the text, in lines, to the stream.
     */
    public abstract void encodeBuffer(byte[] aBuffer, OutputStream aStream) throws IOException;
}
