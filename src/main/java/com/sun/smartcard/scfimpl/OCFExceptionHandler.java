/*
 * Maps OCF exceptions common to all providers onto scf exceptions and always throws: an invalid
 * client handle becomes InvalidStateException, a server error becomes CommException with the same
 * message, and anything else becomes InternalException carrying the exception text and message.
 */
package com.sun.smartcard.scfimpl;

import com.sun.smartcard.SmartcardException;
import com.sun.smartcard.SmartcardInvalidClientHandleException;
import com.sun.smartcard.SmartcardServerException;
import com.sun.smartcard.scf.CommException;
import com.sun.smartcard.scf.InternalException;
import com.sun.smartcard.scf.InvalidStateException;

class OCFExceptionHandler {

    /* -----------------------------------------------------------------------*/

    static void convertCommonOCFException(SmartcardException ocfException) throws InvalidStateException, CommException, InternalException {

        if (ocfException instanceof SmartcardInvalidClientHandleException) {
            throw new InvalidStateException();
        } else if (ocfException instanceof SmartcardServerException) {
            throw new CommException(ocfException.getMessage());
        } else {
            throw new InternalException(ocfException + ": " + ocfException.getMessage());
        }
    }
}
