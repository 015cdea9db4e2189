package com.sun.smartcard;

import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

import sun.misc.BASE64Decoder;
import sun.misc.CharacterDecoder;

/**
 * OCFDecoder class is responsible for decoding strings the OCF server sends.
 */

public class OCFDecoder {

    /**
     * Every server reply starts with a line carrying this prefix followed by the status name.
     */
    private static final String OCFStatusAttribute = "OCFstatus=";

    private static final String OCF_Success = OCFStatusAttribute + "OCF_Success";

    private static final String OCFAuth_Success = OCFStatusAttribute + "OCFAuth_Success";

    private static final String OCF_Exception = OCFStatusAttribute + "OCF_Exception";

    /**
     * Server response tokens
     */
    private final String OCF_InvalidClientHandle = "OCF_InvalidClientHandle";
    private final String OCF_InvalidCardHandle = "OCF_InvalidCardHandle";
    private final String OCFAuth_Failed = "OCFAuth_Failed";
    private final String OCF_AuthOp = "OCF_AuthOp";
    private final String OCF_InvalidPin = "OCF_InvalidPin";
    private final String OCF_InvalidPassword = "OCF_InvalidPassword";
    private final String OCF_UnsupportedAuthMech = "OCF_UnsupportedAuthMech";

    /**
     * Base64 text is decoded to bytes, which become a String in the platform default charset.
     */
    public static String base64DecodeParam(String s) throws IOException {
        CharacterDecoder base64 = new BASE64Decoder();
        return new String(base64.decodeBuffer(s));
    }

    /**
     * Decode server's response.
     */
    protected static Vector decode(String result) throws SmartcardException {
        // Expected input is a status line, then one "name=base64value" line per returned value.
        // StringTokenizer skips blank lines.
        Object o = null;
        Vector v = null;
        StringTokenizer tokens = new StringTokenizer(result, "\n");
        if (tokens.hasMoreTokens()) {
            String resp = tokens.nextToken();
            // A first line without the status prefix is rejected before anything else is parsed.
            if (!resp.startsWith(OCFStatusAttribute)) {
                throw new SmartcardUnknownStatusException(resp);
            }
            // Matched ignoring case, unlike the success statuses. The next line is split on '='
            // and its second piece is the message; for example, "msg=card busy" gives "card busy",
            // and text after a further '=' is dropped.
            if (resp.equalsIgnoreCase(OCF_Exception)) {
                String message = "No message";
                if (tokens.hasMoreElements()) {
                    resp = tokens.nextToken();
                    StringTokenizer tok = new StringTokenizer(resp, "=");
                    if (tok.hasMoreTokens()) {
                        resp = tok.nextToken();
                    }
                    if (tok.hasMoreTokens()) {
                        message = tok.nextToken();
                    }
                }
                throw new SmartcardException(message);
            }
            // Any status other than these two goes to decodeError, which always throws.
            if (resp.equals(OCF_Success) || resp.equals(OCFAuth_Success)) {
                // continue to parse
            } else {
                return decodeError(resp);
            }
        }

        String encodedSubString = null;
        String param_name = null;

        // An empty reply, or a success status with no value lines, returns null, so a returned
        // vector is never empty.
        o = null;
        while (tokens.hasMoreTokens()) {
            encodedSubString = tokens.nextToken();

            // get parameter name and encoded string
            int idx = encodedSubString.indexOf("=");
            param_name = encodedSubString.substring(0,idx);
            String param_enc = encodedSubString.substring(idx+1,encodedSubString.length());
            try {
                // Parameter names match ignoring case, and several names map to the same decoded
                // type.
                if (param_name.equalsIgnoreCase("int") || 
                    param_name.equalsIgnoreCase("slotid")) {
                    o = decodeInt(param_enc);
                } else if (param_name.equalsIgnoreCase("long") ||
                           param_name.equalsIgnoreCase("clienthandle") ||
                           param_name.equalsIgnoreCase("cardhandle")) {
                    o = decodeLong(param_enc);
                } else if (param_name.equalsIgnoreCase("String") ||
                           param_name.equalsIgnoreCase("responseData") ||
                           param_name.equalsIgnoreCase("value") ||
                           param_name.equalsIgnoreCase("uitag") ||
                           param_name.equalsIgnoreCase("password") ||
                           param_name.equalsIgnoreCase("username")) {
                    o = decodeString(param_enc);
                } else if (param_name.equalsIgnoreCase("list")) {
                    o = decodeVector(param_enc);
                } else if (param_name.equalsIgnoreCase("uid")) {
                    o = decodeLong(param_enc);
                } else if (param_name.equalsIgnoreCase("signedData")) {
                    o = decodeBytes(param_enc);
                } else {
                    // One unrecognised name aborts the whole decode, and no values are returned.
                    throw new SmartcardUnknownObjectException(param_name);
                }
            } catch (IOException ioe) {
                // Base64 read failures reach callers as SmartcardException carrying the original
                // message.
                throw new SmartcardException(ioe.getMessage());
            }

            // add to vector
            if (v == null) {
                v = new Vector();
            }
            v.add(o);
        }
        return v;
    }

    /* Decode OCF response to application as a byte[].
     * Input: encodedParam - Base64 data
     * returns: byte[] - decoded data
     */
    protected static byte[] decodeBytes(String encodedParam) throws IOException {
        CharacterDecoder base64 = new BASE64Decoder();
        return base64.decodeBuffer(encodedParam);
    }

    /* Decode error status returned to application.
     * Input: encodedParam - status line starting with the status attribute
     * Operation: gets instance of appropriate exception class and throws it
     */

    protected static Vector decodeError(String encodedParam) throws SmartcardException {
        // For example, "OCFstatus=OCF_InvalidPin" maps to class
        // com.sun.smartcard.SmartcardInvalidPinException. That class needs a public no-argument
        // constructor, or SmartcardUnknownException is thrown instead.
        String errorName = encodedParam.substring(OCFStatusAttribute.length());
        Object o = null;
        String exceptionClassName = null;
        Class exceptionClass = null;
        if (errorName.startsWith("OCF_")) {
            exceptionClassName = new String("com.sun.smartcard.Smartcard" + errorName.substring(4)+
                "Exception");
            try {
                exceptionClass = Class.forName(exceptionClassName);
                o = (SmartcardException) exceptionClass.newInstance();
            }catch (Exception e) {
                e.printStackTrace();
                throw new SmartcardUnknownException(errorName);
            }
        } else {
            // Names without the "OCF_" prefix, such as "OCFAuth_Failed", become a plain
            // SmartcardException carrying the name as its message.
            throw new SmartcardException(errorName);
        }
        throw (SmartcardException) o;
    }

    /* Decode response to application as an Integer.  
     * Input: encodedParam - Base64 parameter data
     * Operation: returns an Integer object
     */
 
    protected static Integer decodeInt(String encodedParam) throws IOException {
        // A decoded value that is not a decimal integer throws NumberFormatException, which the
        // IOException handler in decode does not catch.
        return (new Integer(base64DecodeParam(encodedParam)));
    }

    /* Decode response to application as an Long.  
     * Input: encodedParam - Base64 parameter data
     * Operation: returns an Long object
     */
    protected static Long decodeLong(String encodedParam) throws IOException {
        return (new Long(base64DecodeParam(encodedParam)));
    }

    /* Decode response to application as a String.  
     * Input: encodedString - Base64 parameter data
     * Operation: returns a String object
     */
    protected static String decodeString(String encodedString) throws IOException {
        return (new String(base64DecodeParam(encodedString)));
    }

    /* Decode response to application as a Vector
     * Input: Encoded string, parameters seperated by space
     * Operation: splits the decoded string into a Vector of tokens
     */
    protected static Vector decodeVector(String encodedString) throws IOException {
        Vector v = new Vector();
        String l = base64DecodeParam(encodedString);
        // Runs of spaces collapse, so "a b  c" gives [a, b, c], and an empty or all-space value
        // gives an empty Vector.
        StringTokenizer t = new StringTokenizer(l, " ");
        while (t.hasMoreTokens()) {
            v.add(t.nextToken());
        }
        return v;
    }

}
