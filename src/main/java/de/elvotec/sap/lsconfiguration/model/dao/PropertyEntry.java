package de.elvotec.sap.lsconfiguration.model.dao;

import org.apache.commons.configuration.tree.ConfigurationNode;

/**
 * This PropertyEntry encapsulates a SAP portal property to be changed in an XML structure.
 */
public interface PropertyEntry {

    /**
     * Passed through save to PCDConfiguration.save unchanged.
     */
    ConfigurationNode getConfigurationNode();

}
