/*
 * Abstracts where the hierarchical configuration is read from and written to: load returns the
 * current configuration, and save stores a configuration with an error-continuation flag and the
 * changed property entry.
 */
package de.elvotec.sap.lsconfiguration.model.dao;

import de.elvotec.sap.lsconfiguration.service.ConfigurationAccessException;
import de.elvotec.sap.lsconfiguration.service.ConfigurationModificationException;

import org.apache.commons.configuration.HierarchicalConfiguration;

public interface PersistenceStrategy {

    HierarchicalConfiguration load() throws ConfigurationAccessException;

    HierarchicalConfiguration save(HierarchicalConfiguration configurationData, boolean tryToContinueOnError,
            PropertyEntry propertyEntry) throws ConfigurationModificationException;
}
