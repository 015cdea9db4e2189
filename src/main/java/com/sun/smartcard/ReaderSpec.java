package com.sun.smartcard;

/**
 * Defines the reader to wait on or to check, by its name.
 */
public class ReaderSpec {
    /**
     * An empty name matches any reader.
     */
    private String readerName;

    /**
     * Creates a ReaderSpec that matches any reader.
     */
    public ReaderSpec() {
        // Delegates with the empty name, which matches any reader.
        this("");
    }

    /**
     * Creates a ReaderSpec for the reader of the given name.
     * @param readerName    The name of the reader.
     */
    public ReaderSpec(String readerName) {
        // Stored as given, with no check, so a null name stays null.
        this.readerName = readerName;
    }

    /**
     * Returns the reader name.
     * @return  readerName The name of the reader, empty for any reader
     */
    public String getReaderName() {
        return readerName;
    }
}
