package com.sap.security.api;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the SAP portal's user management (UME): knows the users registered with it, by
 * logon id; an unknown id is a UMException.
 */
public class UserFactory {

    private final Map<String, IUser> users = new HashMap<String, IUser>();

    public IUser register(final String logonId) {
        IUser user = new IUser() {
            public String getUniqueID() {
                return "USER." + logonId;
            }

            public String getUniqueName() {
                return logonId;
            }

            public String toString() {
                return logonId;
            }
        };
        users.put(logonId, user);
        return user;
    }

    public IUser getServiceUser(String serviceUserId) throws UMException {
        return getUserByLogonID(serviceUserId);
    }

    public IUser getUserByLogonID(String logonId) throws UMException {
        IUser user = users.get(logonId);
        if (user == null) {
            throw new UMException("No user with the id " + logonId + ".");
        }
        return user;
    }
}
