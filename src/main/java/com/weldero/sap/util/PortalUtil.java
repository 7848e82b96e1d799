package com.weldero.sap.util;

import com.sap.security.api.IUser;
import com.sap.security.api.UMFactory;

/**
 * Access to the portal's runtime data.
 */
public class PortalUtil {

    /**
     * @return the user logged in to the portal, null if none
     */
    public static IUser getUser() {
        return UMFactory.getLoggedInUser();
    }
}
