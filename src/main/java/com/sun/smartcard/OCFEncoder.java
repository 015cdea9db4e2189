package com.sun.smartcard;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import sun.misc.BASE64Encoder;
import sun.misc.CharacterEncoder;

/**
 * This Class converts native Java objects into a common string format.
 * This common string format can be used to transfer class method calls
 * across systems where the methods might be implemented in different
 * native languages like Java or C.
 */
public class OCFEncoder {


    /**
     * Convert User input to a base64 encoded String
     * @param object object to base64 encode
     * @exception IOException if encoding fails
     */
    public static String base64EncodeParam(Object object) throws IOException {
	// String.valueOf turns null into the text "null", and getBytes uses the platform default
	// charset, so the same value can encode to different bytes on different hosts.
	return base64EncodeParam(String.valueOf(object).getBytes());

    }

    /**
     * Convert User input to a base64 encoded String
     * @param object byte array to base64 encode
     * @exception IOException if encoding fails
     */
    public static String base64EncodeParam(byte[] object) throws IOException {

	// BASE64Encoder.encodeBuffer breaks its output into lines, so the line feeds are stripped
	// below to give one flat token per parameter.
	CharacterEncoder encoder = new BASE64Encoder();
	ByteArrayOutputStream encodedOutputStream = new ByteArrayOutputStream();
	encoder.encodeBuffer(object, encodedOutputStream);
	String encoded = encodedOutputStream.toString();
	// Remove line feeds from encoded string
	String encodedFlat = new String("");
	int lf = 0, prevlf = 0;
	// Text after the last line feed is dropped. encodeBuffer ends its output with a line feed, so
	// normally nothing is lost, and an empty input gives an empty string.
	lf = encoded.indexOf('\n',lf);
	while (lf != -1) {

	    encodedFlat = encodedFlat + encoded.substring(prevlf, lf);
	    prevlf = lf+1;
	    lf = encoded.indexOf('\n',prevlf);

	}
	return encodedFlat;
    }

    /**
     * Encodes the input Vector object into a String
     * @param params Vector Object to encode
     * @exception SmartcardUnknownObjectException if an unknown object is
     * given as a parameter
     * @exception SmartcardException
     */
    protected static String encode(Vector params) 
	throws SmartcardUnknownObjectException, SmartcardException {
	// Stays null for an empty Vector, so callers get null rather than an empty string.
	String encodedVector = null;

	String paramClass;

	int plength = params.size();

	for (int i=0; i<plength;i++) {
	    Object object = params.elementAt(i);

	    // A null element is treated as a String, and encodeString then sends the literal text
	    // "null".
	    if (object == null) 
		paramClass = "java.lang.String";
	    else
		paramClass = object.getClass().getName();

	    String param;
	    try {
		// The match is on the exact runtime class name, so subclasses or other Number types fall
		// through to SmartcardUnknownObjectException.
		if (paramClass.equalsIgnoreCase("java.lang.String")) {
		    param = encodeString((String) object);
		} else	if (paramClass.equalsIgnoreCase("java.lang.Integer")) { 
		    param = encodeInt(((Integer) object).intValue());
		} else	if (paramClass.equalsIgnoreCase("java.lang.Long")) { 
		    param = encodeLong(((Long) object).longValue());
		} else	if (paramClass.equalsIgnoreCase("java.lang.Float")) { 
		    param = encodeFloat(((Float) object).floatValue());
		} else	if (paramClass.equalsIgnoreCase("[B")) { 
		    param = encodeByteArray(object);
		} else	if (paramClass.equalsIgnoreCase("java.util.Hashtable")) { 
		    param = encodeHashtable((Hashtable) object);
		} else 
		    throw new SmartcardUnknownObjectException(paramClass);

	    } catch  (IOException ioe) {
		throw new SmartcardException(ioe.getMessage());
	    }

	    // Parameters are joined with '&', e.g. a Long then a String gives "long=...&String=...".
	    // The base64 alphabet contains no '&', so the separator cannot occur inside a value.
	    if (encodedVector == null) 
		encodedVector = new String(param);
	    else
		encodedVector = encodedVector.concat("&" + param);
	}
	return encodedVector;
    }

    private static String  encodeByteArray(Object array) throws IOException {
	return(new String("[B=" + base64EncodeParam((byte[]) array)));
    }

    private static String  encodeFloat(float f) throws IOException {
	return(new String("float=" + base64EncodeParam(new Float(f))));
     }
 
    private static String encodeHashtable(Hashtable hash) throws IOException {

	// A Hashtable is Java-serialized and tagged "[B", so the receiver sees it as a byte array, not
	// as a table.
	ByteArrayOutputStream bo = new ByteArrayOutputStream();
	ObjectOutputStream o = new ObjectOutputStream(bo);
	o.writeObject(hash);
	return(new String("[B=" + base64EncodeParam(bo.toByteArray())));

    }
  
    private static String encodeInt(int i) throws IOException {
	// Numbers are sent as their decimal text, base64 encoded, e.g. 42 becomes "int=NDI=".
	return(new String("int=" + base64EncodeParam(new Integer(i))));

    }

    private static String encodeLong(long l) throws IOException {
	return(new String("long=" + base64EncodeParam(new Long(l))));

    }

    private static String encodeString(String s) throws IOException {
	if (s == null)
	    return new String("String=" + base64EncodeParam("null"));
	else
	    return new String("String=" + base64EncodeParam(s));
    }
}
