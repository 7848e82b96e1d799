/*
 * Wraps a license element of the configuration tree. One constructor creates a new, unsaved
 * element; the other wraps a node of a loaded tree.
 */
package de.elvotec.sap.lsconfiguration.model;

import de.elvotec.sap.lsconfiguration.model.dao.PropertyEntry;

import org.apache.commons.configuration.tree.ConfigurationNode;

/**
 * A license setting element.
 */
public class License extends ConfigurationElement implements PropertyEntry {

    public static final String ELEMENT_NAME = "license";

    public License() {
        super(ELEMENT_NAME);
    }

    public License(ConfigurationNode configurationNode) {
        super(configurationNode);
    }
}
