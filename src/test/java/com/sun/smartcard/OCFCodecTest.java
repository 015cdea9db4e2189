/*
 * decode reads a reply whose first line is "OCFstatus=...". On success it returns the Base64
 * values typed by their key, and on any other status it throws the matching exception. encode
 * joins parameters into "type=Base64" items separated by "&". Each test feeds literal strings or
 * vectors straight in and checks the exact result, exception class or message.
 */
package com.sun.smartcard;

import static org.junit.Assert.*;

import java.util.Base64;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

/**
 * The reply and request rules of OCFDecoder.decode and OCFEncoder.encode, as Smartcard calls them.
 */
public class OCFCodecTest {

    /**
     * Values travel as the Base64 of their string form, so "3" becomes the slotid that decodes to
     * Integer 3.
     */
    private static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes());
    }

    /**
     * Compares exact classes, so a subclass of the expected exception fails. The message is
     * checked only when one is given.
     */
    private static void assertDecodeThrows(String reply, Class expected, String message) {
        try {
            OCFDecoder.decode(reply);
            fail("no exception for " + reply);
        } catch (SmartcardException e) {
            assertEquals(expected, e.getClass());
            if (message != null)
                assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void successReplyGivesTypedValues() throws Exception {
        // The key picks the type: slotid gives Integer, clienthandle Long, username String, list a
        // Vector split on spaces ("a b  c" gives three items), and signedData raw bytes. Values
        // keep their line order.
        Vector v = OCFDecoder.decode("OCFstatus=OCF_Success\nslotid=" + b64("3") + "\nclienthandle=" + b64("42")
                + "\nusername=" + b64("joe") + "\nlist=" + b64("a b  c") + "\nsignedData=" + b64("AB01") + "\n");
        assertEquals(Integer.valueOf(3), v.elementAt(0));
        assertEquals(Long.valueOf(42), v.elementAt(1));
        assertEquals("joe", v.elementAt(2));
        assertEquals(new Vector(java.util.Arrays.asList("a", "b", "c")), v.elementAt(3));
        assertArrayEquals("AB01".getBytes(), (byte[]) v.elementAt(4));
        // A success reply with no value lines decodes to null, not an empty Vector.
        assertNull(OCFDecoder.decode("OCFstatus=OCF_Success\n"));
    }

    @Test
    public void errorRepliesRaiseTheirExceptions() {
        String[] names = { "NoCard", "Timeout", "InvalidClientHandle", "InvalidCardHandle", "NoSuchProperty",
            "ReaderNotSupported", "UnauthorizedAccess", "DoubleLock", "CardLocked", "VerifyError",
            "ParameterError", "UnknownResults", "InvalidVersion" };
        for (int i = 0; i < names.length; i++) {
            // Each OCF_<Name> status must map to the class Smartcard<Name>Exception; a missing
            // class fails the test.
            String name = "com.sun.smartcard.Smartcard" + names[i] + "Exception";
            try {
                assertDecodeThrows("OCFstatus=OCF_" + names[i] + "\n", Class.forName(name), null);
            } catch (ClassNotFoundException e) {
                fail(name);
            }
        }
        // OCF_Exception takes its message from the msg line. An unknown OCF_ status gives
        // SmartcardUnknownException carrying the status, and any other prefix gives a plain
        // SmartcardException. An unknown value key gives SmartcardUnknownObjectException naming
        // the key. A reply that does not start with OCFstatus gives
        // SmartcardUnknownStatusException with the whole line.
        assertDecodeThrows("OCFstatus=OCF_Exception\nmsg=card busy\n", SmartcardException.class, "card busy");
        assertDecodeThrows("OCFstatus=OCF_NoSuchThing\n", SmartcardUnknownException.class, "OCF_NoSuchThing");
        assertDecodeThrows("OCFstatus=OCFAuth_Failed\n", SmartcardException.class, "OCFAuth_Failed");
        assertDecodeThrows("OCFstatus=OCF_Success\nhandle=" + b64("1") + "\n",
                SmartcardUnknownObjectException.class, "handle");
        assertDecodeThrows("HTTP/1.0 200 OK\n", SmartcardUnknownStatusException.class, "HTTP/1.0 200 OK");
    }

    @Test
    public void requestJoinsTaggedBase64Items() throws Exception {
        Vector params = new Vector();
        params.add(Long.valueOf(7));
        // A null parameter is sent as the String "null".
        params.add(null);
        params.add(Integer.valueOf(42));
        params.add(Float.valueOf(1.0f));
        params.add(new byte[] { 0x00, (byte) 0xA4, (byte) 0xFF });
        // Byte arrays use the tag "[B" and are Base64 of the raw bytes: 00 A4 FF gives "AKT/".
        // Every other item is Base64 of its text.
        assertEquals("long=" + b64("7") + "&String=" + b64("null") + "&int=" + b64("42") + "&float=" + b64("1.0")
                + "&[B=AKT/", OCFEncoder.encode(params));
        Hashtable table = new Hashtable();
        table.put("k", "v");
        // The Hashtable is sent as Java-serialized bytes; "rO0" is the Base64 start of the
        // serialization stream header.
        assertTrue(OCFEncoder.encode(new Vector(java.util.Collections.singletonList(table))).startsWith("[B=rO0"));
        // An empty Vector encodes to null; an unsupported type such as Double throws with its
        // class name as the message.
        assertNull(OCFEncoder.encode(new Vector()));
        try {
            OCFEncoder.encode(new Vector(java.util.Collections.singletonList(Double.valueOf(1))));
            fail();
        } catch (SmartcardUnknownObjectException e) {
            assertEquals("java.lang.Double", e.getMessage());
        }
    }
}
