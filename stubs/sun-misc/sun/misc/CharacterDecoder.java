/*
 * Stand-in for the JDK's old sun.misc.CharacterDecoder, which JDK 17 no longer has.
 * Only the member that the client code calls.
 */
package sun.misc;

import java.io.IOException;

public abstract class CharacterDecoder {

    /**
     * Decodes the text into the bytes it stands for.
     */
    public abstract byte[] decodeBuffer(String inputString) throws IOException;
}
