package com.sap.security.api;

/**
 * Stand-in for the SAP portal's user management (UME): the service users, the ordinary users and
 * the user logged in to the portal.
 */
public class UMFactory {

    private static final UserFactory SERVICE_USER_FACTORY = new UserFactory();
    private static final UserFactory USER_FACTORY = new UserFactory();
    private static IUser loggedInUser;

    public static UserFactory getServiceUserFactory() {
        return SERVICE_USER_FACTORY;
    }

    public static UserFactory getUserFactory() {
        return USER_FACTORY;
    }

    public static IUser getLoggedInUser() {
        return loggedInUser;
    }

    public static void setLoggedInUser(IUser user) {
        loggedInUser = user;
    }
}
