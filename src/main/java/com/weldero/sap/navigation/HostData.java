/*
 * Immutable host-and-port value that NavigationCache uses as its map key and that connections are
 * matched against. Equality and hash both cover the host, which may be null, and the port.
 */
package com.weldero.sap.navigation;

/**
 * Host name and port of a delivery server; two are equal when both are.
 */
public class HostData {

    private final String host;
    private final int port;

    public HostData(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof HostData && port == ((HostData) other).port
                && (host == null ? ((HostData) other).host == null : host.equals(((HostData) other).host));
    }

    @Override
    public int hashCode() {
        // A null host hashes as 0, so new HostData(null, 80) hashes to 80.
        return (host == null ? 0 : host.hashCode()) * 31 + port;
    }

    @Override
    public String toString() {
        return host + ":" + port;
    }
}
