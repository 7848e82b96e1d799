package com.sap.security.api;

/**
 * Stand-in for the SAP portal's user management (UME): a user that cannot be found.
 */
public class UMException extends Exception {

    public UMException(String message) {
        super(message);
    }
}
