package com.weldero.sap.navigation.cache;

import com.weldero.sap.navigation.HostData;

import java.util.HashMap;
import java.util.Map;

/**
 * The cached navigation contents, held per delivery server (host and port).
 */
public class NavigationCache {

    private static final NavigationCache INSTANCE = new NavigationCache();

    private final Map<HostData, Map<String, Object>> entries = new HashMap<HostData, Map<String, Object>>();

    public static NavigationCache getInstance() {
        return INSTANCE;
    }

    public synchronized void put(HostData host, String key, Object contents) {
        Map<String, Object> hostEntries = entries.get(host);
        if (hostEntries == null) {
            hostEntries = new HashMap<String, Object>();
            entries.put(host, hostEntries);
        }
        hostEntries.put(key, contents);
    }

    /**
     * Removes the entries of the host.
     * @return how many were removed
     */
    public synchronized int invalidate(HostData host) {
        Map<String, Object> removed = entries.remove(host);
        return removed == null ? 0 : removed.size();
    }
}
