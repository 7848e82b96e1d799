/*
 * Wraps the navigation element of the configuration tree. One constructor creates a new, unsaved
 * element; the other wraps a node of a loaded tree.
 */
package de.elvotec.sap.lsconfiguration.model;

import de.elvotec.sap.lsconfiguration.model.dao.PropertyEntry;

import org.apache.commons.configuration.tree.ConfigurationNode;

/**
 * The navigation settings element.
 */
public class Navigation extends ConfigurationElement implements PropertyEntry {

    public static final String ELEMENT_NAME = "navigation";

    public Navigation() {
        super(ELEMENT_NAME);
    }

    public Navigation(ConfigurationNode configurationNode) {
        super(configurationNode);
    }
}
