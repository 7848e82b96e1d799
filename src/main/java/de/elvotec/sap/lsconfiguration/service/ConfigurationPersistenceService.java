/*
 * Loads the whole configuration tree from the PCD through a persistence strategy and writes it, or
 * single elements, back. init builds the strategy from the base folder and service user profile
 * properties, so it must run before any other method. Each read loads the tree anew, so the
 * service keeps no copy between calls. The typed single-element saves all go through one private
 * save that reloads the tree and passes it with the given entry, whereas save(LSConfigurationData)
 * hands the strategy the caller's own tree with no entry.
 */
package de.elvotec.sap.lsconfiguration.service;

import de.elvotec.sap.lsconfiguration.model.Cache;
import de.elvotec.sap.lsconfiguration.model.Connection;
import de.elvotec.sap.lsconfiguration.model.LSConfigurationData;
import de.elvotec.sap.lsconfiguration.model.License;
import de.elvotec.sap.lsconfiguration.model.Navigation;
import de.elvotec.sap.lsconfiguration.model.dao.PCDPersistenceStrategy;
import de.elvotec.sap.lsconfiguration.model.dao.PersistenceStrategy;
import de.elvotec.sap.lsconfiguration.model.dao.PropertyEntry;

import java.util.Arrays;
import java.util.Properties;

import org.apache.commons.configuration.HierarchicalConfiguration;

/**
 * Reads and writes the configuration in the PCD through PCDPersistenceStrategy.
 */
public class ConfigurationPersistenceService implements IConfigurationPersistenceService {

    /** Profile property: the PCD base folder of the configuration. */
    public static final String BASE_FOLDER = "configuration.baseFolder";

    /** Profile property: the id of the service user for PCD access. */
    public static final String SERVICE_USER = "configuration.serviceUser";

    private PersistenceStrategy persistenceStrategy;

    public void init(Properties profile) {
        // The strategy receives the base folder first and the service user second; a missing
        // property passes null in its place.
        persistenceStrategy = new PCDPersistenceStrategy(Arrays.asList(profile.getProperty(BASE_FOLDER), profile.getProperty(SERVICE_USER)));
    }

    public void destroy() {
    }

    public LSConfigurationData getConfiguration() throws ConfigurationAccessException {
        return new LSConfigurationData(persistenceStrategy.load());
    }

    public LSConfigurationData getConfiguration(String configurationKey) throws ConfigurationAccessException {
        return getConfiguration(configurationKey, false);
    }

    /**
     * The stored configuration, when it holds a connection named configurationKey or when
     * allowDefault lets its active connection stand in.
     */
    public LSConfigurationData getConfiguration(String configurationKey, boolean allowDefault) throws ConfigurationAccessException {
        LSConfigurationData configuration = getConfiguration();
        // With allowDefault the tree is returned even when no connection has that name; the active
        // connection is not checked here. Without allowDefault a null key always fails, because
        // getConnection matches no null name.
        if (!allowDefault && configuration.getConnection(configurationKey) == null) {
            ConfigurationAccessException e = new ConfigurationAccessException("No configuration for the key '" + configurationKey + "'.");
            e.setElementName(configurationKey);
            throw e;
        }
        return configuration;
    }

    public LSConfigurationData save(LSConfigurationData configuration) throws ConfigurationException {
        persistenceStrategy.save(configuration.getConfiguration(), true, null);
        return configuration;
    }

    public Connection addConnection(Connection connection) throws ConfigurationException {
        HierarchicalConfiguration configuration = persistenceStrategy.load();
        // The new element is attached to a freshly loaded tree, so the strategy sees it among the
        // stored root children when it saves.
        configuration.getRootNode().addChild(connection.getConfigurationNode());
        persistenceStrategy.save(configuration, false, connection);
        return connection;
    }

    public boolean deleteConnection(String connectionId) throws ConfigurationException {
        HierarchicalConfiguration configuration = persistenceStrategy.load();
        // The connection is looked up by name in a freshly loaded tree; an unknown id returns
        // false.
        Connection connection = new LSConfigurationData(configuration).getConnection(connectionId);
        // Removing the loaded element removes its folders.
        return connection != null && configuration.getRootNode().removeChild(connection.getConfigurationNode());
    }

    public Connection save(Connection settings) throws ConfigurationException {
        // The cast selects the private PropertyEntry overload; without it the call would resolve
        // to this same method and recurse without end.
        save((PropertyEntry) settings);
        return settings;
    }

    public Cache save(Cache settings) throws ConfigurationException {
        // Same cast as in the connection save, and for the same reason.
        save((PropertyEntry) settings);
        return settings;
    }

    public License save(License settings) throws ConfigurationException {
        save((PropertyEntry) settings);
        return settings;
    }

    public Navigation save(Navigation settings) throws ConfigurationException {
        save((PropertyEntry) settings);
        return settings;
    }

    /**
     * Saves the entry alone; a new one gets its folder under the configuration folder.
     */
    private void save(PropertyEntry settings) {
        // Loads the tree anew on every call and passes it to the strategy together with the entry.
        persistenceStrategy.save(persistenceStrategy.load(), false, settings);
    }
}
