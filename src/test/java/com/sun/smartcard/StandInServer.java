package com.sun.smartcard;

import java.io.FileInputStream;
import java.util.Properties;

import ocfserver.OCFServer;

/**
 * Starts the OCF server stand-in once per test run, with the shipped settings: reader0 holds a
 * CyberFlex card, reader1 is empty. Tests leave both so.
 */
public class StandInServer {

    private static OCFServer server;

    /**
     * Synchronized so that only one server is built and started; a second would try to bind the
     * same port again.
     */
    public static synchronized OCFServer get() throws Exception {
        if (server == null) {
            Properties settings = new Properties();
            try (FileInputStream in = new FileInputStream("stubs/ocf-server/ocf-server.properties")) {
                settings.load(in);
            }
            server = new OCFServer(settings);
            server.start();
        }
        return server;
    }
}
