/*
 * Reads and writes a connection element's host, port and active attributes as strings on its
 * configuration node, converting port and active on the way.
 */
package de.elvotec.sap.lsconfiguration.model;

import de.elvotec.sap.lsconfiguration.model.dao.PropertyEntry;

import org.apache.commons.configuration.tree.ConfigurationNode;

/**
 * A live server connection. Its name is its configuration key; active marks the selected one.
 */
public class Connection extends ConfigurationElement implements PropertyEntry {

    public static final String ELEMENT_NAME = "connection";

    public Connection() {
        super(ELEMENT_NAME);
    }

    public Connection(ConfigurationNode configurationNode) {
        super(configurationNode);
    }

    public String getHost() {
        return getAttribute("host");
    }

    public void setHost(String host) {
        setAttribute("host", host);
    }

    /**
     * @return the port, 0 if none is set
     */
    public int getPort() {
        String port = getAttribute("port");
        // An unset port gives 0, which HostData matching then compares as 0; a non-numeric port
        // makes parseInt throw NumberFormatException.
        return port == null ? 0 : Integer.parseInt(port);
    }

    public void setPort(int port) {
        setAttribute("port", Integer.toString(port));
    }

    public boolean isActive() {
        // Any value other than a case-insensitive "true", including a missing one, counts as
        // inactive.
        return Boolean.parseBoolean(getAttribute("active"));
    }

    public void setActive(boolean active) {
        setAttribute("active", Boolean.toString(active));
    }
}
