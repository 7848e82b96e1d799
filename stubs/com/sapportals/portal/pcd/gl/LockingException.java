package com.sapportals.portal.pcd.gl;

import javax.naming.NamingException;

/**
 * Stand-in for the SAP portal's content directory (PCD): a lock that cannot be had or released.
 */
public class LockingException extends NamingException {

    public LockingException(String message) {
        super(message);
    }
}
