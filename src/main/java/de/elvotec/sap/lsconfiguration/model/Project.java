package de.elvotec.sap.lsconfiguration.model;

import org.apache.commons.configuration.tree.ConfigurationNode;

/**
 * A CMS project that a connection serves: an accessproj element under the connection.
 */
public class Project extends ConfigurationElement {

    public static final String ELEMENT_NAME = "accessproj";

    public Project() {
        super(ELEMENT_NAME);
    }

    public Project(ConfigurationNode configurationNode) {
        super(configurationNode);
    }
}
