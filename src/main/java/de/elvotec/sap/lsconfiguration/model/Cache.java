/*
 * Wraps the cache element of the configuration tree. The no-argument constructor creates a new,
 * unsaved element; the other wraps a node of a loaded tree.
 */
package de.elvotec.sap.lsconfiguration.model;

import de.elvotec.sap.lsconfiguration.model.dao.PropertyEntry;

import org.apache.commons.configuration.tree.ConfigurationNode;

/**
 * The RFC cache settings element.
 */
public class Cache extends ConfigurationElement implements PropertyEntry {

    public static final String ELEMENT_NAME = "cache";

    public Cache() {
        super(ELEMENT_NAME);
    }

    public Cache(ConfigurationNode configurationNode) {
        super(configurationNode);
    }
}
