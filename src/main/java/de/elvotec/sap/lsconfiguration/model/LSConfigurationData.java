package de.elvotec.sap.lsconfiguration.model;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.configuration.HierarchicalConfiguration;
import org.apache.commons.configuration.tree.ConfigurationNode;

/**
 * The configuration tree as loaded, with its elements below the root.
 */
public class LSConfigurationData {

    private final HierarchicalConfiguration configuration;

    public LSConfigurationData(HierarchicalConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * @return the tree, as it is handed back for saving
     */
    public HierarchicalConfiguration getConfiguration() {
        return configuration;
    }

    public List<Connection> getConnections() {
        List<Connection> connections = new ArrayList<Connection>();
        for (ConfigurationNode node : elements(Connection.ELEMENT_NAME)) {
            connections.add(new Connection(node));
        }
        return connections;
    }

    /**
     * @return the connection of that name, null if none
     */
    public Connection getConnection(String name) {
        for (Connection connection : getConnections()) {
            if (name != null && name.equals(connection.getName())) {
                return connection;
            }
        }
        return null;
    }

    public List<License> getLicenses() {
        List<License> licenses = new ArrayList<License>();
        for (ConfigurationNode node : elements(License.ELEMENT_NAME)) {
            licenses.add(new License(node));
        }
        return licenses;
    }

    /**
     * @return the cache settings, null if none are stored
     */
    public Cache getCache() {
        List<ConfigurationNode> nodes = elements(Cache.ELEMENT_NAME);
        return nodes.isEmpty() ? null : new Cache(nodes.get(0));
    }

    /**
     * @return the navigation settings, null if none are stored
     */
    public Navigation getNavigation() {
        List<ConfigurationNode> nodes = elements(Navigation.ELEMENT_NAME);
        return nodes.isEmpty() ? null : new Navigation(nodes.get(0));
    }

    private List<ConfigurationNode> elements(String name) {
        return configuration.getRootNode().getChildren(name);
    }
}
