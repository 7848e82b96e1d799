package com.weldero.sap.exception;

import javax.naming.NamingException;

/**
 * Unchecked wrapper of a NamingException from the PCD.
 */
public class NamingRuntimeException extends RuntimeException {

    public NamingRuntimeException(NamingException cause) {
        super(cause.getMessage(), cause);
    }
}
