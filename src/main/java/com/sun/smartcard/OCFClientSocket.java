package com.sun.smartcard;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * OCFClientSocket class is responsible for sending an HTTP request to the
 * server and receiving a response.
 */
public class OCFClientSocket {

    /**
     * Port number of server.
     */
    protected static final int port = 8080;

    /**
     * Server spec file location.
     */
    protected static final String hostFile = "/etc/smartcard/server_spec";

    /**
     * HTTP response reply starts with a body node.
     */
    protected static final String BEGIN_INDEX = "<body>";
    /**
     * HTTP response reply ends with a closing body node.
     */
    protected static final String END_INDEX = "</body>";

    /**
     * Server's Internet address.
     */
    protected InetAddress destinationAddress = null;

    /**
     * If true, given library has already been found and loaded.
     */
    private static boolean libraryLoaded = false;

    /**
     * The destination is always the local host. Both the RPC call and the socket path use this
     * address.
     */
    protected OCFClientSocket() throws SmartcardServerException {
        try {
            // get address of local host
            destinationAddress = InetAddress.getLocalHost();
        } catch (UnknownHostException uhe) {
            throw new SmartcardServerException (uhe.toString());
        }
    }

    /**
     * Close socket.
     * @exception SmartcardServerException Thrown if can't close socket.
     */
    private void closeSocket(Socket s) throws SmartcardServerException {
        try {
            s.close();
        } catch (IOException ioe) {
            throw new SmartcardServerException(ioe.toString());
        }
    }

    /**
     * Send HTTP request via RPC.
     * @param request HTTP request
     */
    private String httpOverRPC(String request) throws SmartcardServerException {
        loadSmartcardLibrary();
        // The RPC path passes the local host's name to the native call, so the library must be
        // loaded first.
        return httpOverRPC(destinationAddress.getHostName(), request);
    }


    /**
     * Do RPC call to the given host.
     * @param hostname Name of host
     * @param request HTTP request
     */
    native public String httpOverRPC(String hostname, String request) throws
SmartcardServerException;


    /**
     * Open socket and send HTTP request.
     * @param request HTTP request
     */
    private String httpOverSocket(String request) throws SmartcardServerException {
        Socket s = null;
        InputStream is = null;
        OutputStream os = null;

        // Open socket
        try {
            // Connects to the fixed port 8080 on the local host.
            s = new Socket(destinationAddress, port);
            is = s.getInputStream();
            os = s.getOutputStream();
        } catch (IOException ioe) {
            throw new SmartcardServerException(ioe.toString());
        }

        // Send the request
        try {
            os.write(request.getBytes());
        } catch (IOException ioe) {
            closeSocket(s);
            throw new SmartcardServerException(ioe.toString());
        }
            
        // Get server's response, reading until the stream ends
        String response = null;
        byte buffer[] = new byte[512];
        for (int i = 0; i < 512; i++)
            buffer[i] = 0;

        int len = 0;
        try {
            // Reads until the stream ends. If the server closes without sending anything, response
            // stays null.
            while ((len = is.read(buffer)) > 0) {
                if (response == null) {
                    response = new String(buffer, 0, len);
                } else {
                    response = response.concat(new String(buffer, 0, len));
                }

                for (int i = 0; i < 512; i++) buffer[i] = 0;
            }
        } catch (IOException ioe) {
            closeSocket(s);
            throw new SmartcardServerException(ioe.toString());
        }

        closeSocket(s);
        return response;

    }



    /**
     * Try to load the smartcard library, if it hasn't been loaded already.
     * The library is looked up on the default library path first; if that
     * fails, /usr/lib/libsmartcard.so.1 is loaded.
     */
    private void loadSmartcardLibrary() throws SmartcardServerException {
        // Fast path skips locking once loaded. The flag is set only after a successful load, so a
        // failed load is retried on the next call.
        if (libraryLoaded){
            return;
        }

        synchronized(this){
            if (!libraryLoaded){
                try {
                    // use JVM default libsmartcard.so
                    System.loadLibrary("smartcard");
                } catch (UnsatisfiedLinkError ule) {
                    // if fails then check for older version
                    try {
                        System.load("/usr/lib/libsmartcard.so.1");
                    } catch (UnsatisfiedLinkError ule2) {
                        throw new SmartcardServerException(ule2.toString());  
                    } 
                }
                libraryLoaded = true;
            }
        }
    }


    /**
     * Format path for HTTP and send to server.
     */
    protected String serverResponse(String type, String module, 
                                    String method, String parameters) 
                                    throws SmartcardServerException {

        // Get URL path
        String URL = null;
        String ret = null;
        // For example, type "OCF", module "OCFService", method "getCardProperty" and parameters
        // "p" give "GET /OCF/OCFService/getCardProperty?p HTTP/1.0" followed by a blank line. Null
        // parameters still leave a trailing "?".
        URL = new String("GET /" + type + "/" + module + "/" + method + (parameters == null ? "?" : ("?" + parameters)) 
                    + " HTTP/1.0\n\n");
        if (Smartcard.debugOn()) System.out.println("\nURL: [" + URL + "]");

        // Send request via RPC
        try {
            // The reply must contain "<body>" and "</body>". Only the text between the first of
            // each is returned, and a reply lacking either makes the substring call throw.
            ret = httpOverRPC(URL);
        } catch (SmartcardServerException ce) {
            throw new SmartcardServerException(ce.toString());     
        }

        // Strip 'body' tags

        String response = ret.substring(ret.indexOf(BEGIN_INDEX) + BEGIN_INDEX.length(),ret.indexOf(END_INDEX));
        if (Smartcard.debugOn()) System.out.println("Server Response:\n" + response);
        return response;
    
    }
}
