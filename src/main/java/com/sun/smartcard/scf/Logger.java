/*
 * Builds per-class debug loggers that share one static output stream and one debug flag, both set
 * up by the first createLogger call. If the SCF_DEBUG_FILE system property is set, output goes to
 * that file and logging is on; otherwise the SCF_DEBUG property alone turns it on, printing to
 * standard output.
 */
package com.sun.smartcard.scf;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

class Logger {

    private static boolean initialized = false;
    private static PrintStream printStream = System.out;
    private static boolean debug = false;
    private final String className;


    private Logger(String className) {
        this.className = className;
    }


    static Logger createLogger(String className) {
        try {
            // If opening the file throws, initialized stays false, so the next createLogger call
            // tries again.
            if (!initialized) {
                String debugFile = System.getProperty("SCF_DEBUG_FILE");
                if (debugFile == null) {
                    debug = Boolean.getBoolean("SCF_DEBUG");
                } else {
                    File file = new File(debugFile);
                    file.createNewFile();
                    printStream = new PrintStream(new FileOutputStream(file));
                    debug = true;
                }
                initialized = true;
            }
        } catch (FileNotFoundException fnf) {
            fnf.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        return new Logger(className);
    }


    void log(String methodName, String message) {
        if (debug) {
            // For example, a Card logger calling log("lock", "") prints "SCF: Card.lock ".
            printStream.println("SCF: " + className + "." + methodName + " " + message);
        }
    }
}
