package com.sapportals.portal.prt.service;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the SAP portal runtime (PRT): the registry where the portal's services are looked
 * up by their KEY.
 */
public class ServiceFactory {

    private static final Map<String, IService> SERVICES = new HashMap<String, IService>();

    public static synchronized void register(String key, IService service) {
        SERVICES.put(key, service);
    }

    public static synchronized IService getService(String key) {
        return SERVICES.get(key);
    }
}
