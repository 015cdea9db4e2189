/*
 * Holds a terminal's name and provider and answers property lookups for it; init must run before
 * get, which forwards most lookups to the provider.
 */
package com.sun.smartcard.scf;

import com.sun.smartcard.scf.spi.TerminalProvider;

class TerminalInfo {
    static final String INFO_NAME = "name";
    static final String INFO_TYPE = "type";
    static final String INFO_DEVICE = "address";

    /* -----------------------------------------------------------------------*/
    private TerminalProvider terminalProvider;
    private String terminalName;

    /* -----------------------------------------------------------------------*/

    Object get(String propertyName) throws CommException, InvalidStateException, InternalException {
        // The name is answered from this object; every other key, including type and address, goes
        // to the provider. A null propertyName throws NullPointerException here.
        if (propertyName.equals(INFO_NAME)) {
            return terminalName;
        }
        return terminalProvider.getTerminalProperty(propertyName);
    }

    String getName() {
        return terminalName;
    }

    void init(String terminalName, TerminalProvider terminalProvider) {
        this.terminalName = terminalName;
        this.terminalProvider = terminalProvider;
    }

}
