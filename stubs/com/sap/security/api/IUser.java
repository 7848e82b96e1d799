package com.sap.security.api;

/**
 * Stand-in for the SAP portal's user management (UME): a user as the project's code reads it.
 */
public interface IUser {

    String getUniqueID();

    String getUniqueName();
}
