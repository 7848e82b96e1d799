package de.elvotec.sap.lsconfiguration.service;

import com.sapportals.portal.prt.service.IService;

import de.elvotec.sap.lsconfiguration.model.Cache;
import de.elvotec.sap.lsconfiguration.model.Connection;
import de.elvotec.sap.lsconfiguration.model.LSConfigurationData;
import de.elvotec.sap.lsconfiguration.model.License;
import de.elvotec.sap.lsconfiguration.model.Navigation;

/**
 * Service for persisted configuration access
 */
public interface IConfigurationPersistenceService extends IService {

    /**
     * Name of service for lookup on ServiceFactory
     */
    public static final String KEY = "de.elvotec.sap.lsconfiguration.service.ConfigurationPersistenceService";

    /**
     * Update with the given Configuration parts.
     * @param configuration contains the changed configuration elements
     * @throws ConfigurationException 
     */
    LSConfigurationData save(LSConfigurationData configuration) throws ConfigurationException;

    /**
     * Read configuration
     * @return current configuration
     */
    LSConfigurationData getConfiguration() throws ConfigurationAccessException;

    /**
     * Returns configuration for the given key ("master" configuration).
     * @return configuration as stored in PCD.
     * @see IConfigurationPersistenceService#getConfiguration(String, boolean)
     */
    LSConfigurationData getConfiguration(String configurationKey) throws ConfigurationAccessException;

    /**
     * Returns configuration for the given key ("master" configuration).
     * @param configurationKey
     * @param allowDefault allows lookup of predefined default configuration 
     * @return configuration as stored in PCD or default configuration 
     */
    LSConfigurationData getConfiguration(String configurationKey, boolean allowDefault) throws ConfigurationAccessException;

    /**
     * Adds a new connection, whereas save(Connection) updates existing settings. Like the other
     * write methods, it declares the general ConfigurationException. Callers catching it therefore
     * also catch ConfigurationAccessException and ConfigurationModificationException.
     */
    Connection addConnection(Connection connection) throws ConfigurationException;

    /**
     * Update Liveserver connection settings data.
     * @param settings
     * @return saved settings
     */
    Connection save(Connection settings) throws ConfigurationException;

    /**
     * Delete Liveserver connection settings data.
     * @param connectionId configId of the <i>selected</i> live server network connection(s) settings.
     * @return true if configuration has been deleted
     */
    boolean deleteConnection(String connectionId) throws ConfigurationException;

    /**
     * Update RFC Cache settings data.
     * @param settings
     * @return saved settings
     */
    Cache save(Cache settings) throws ConfigurationException;

    /**
     * Update License settings data.
     * @param settings
     * @return saved settings
     */
    License save(License settings) throws ConfigurationException;
    
    /**
     * Update Navigation settings data.  
     * @param settings
     * @return saved settings
     */
    Navigation save(Navigation settings) throws ConfigurationException;
    
}
