/*
 * Answers configuration lookups from a tree that is read once through the persistence service and
 * kept until invalidateCachedConfigurationData clears it; the next read then loads it again.
 * Lookups of connections by name, by host and port or by active flag all scan the connections of
 * that cached tree, and projects are read from a connection's child elements. Frontend and
 * SmartView settings come straight from the service profile, and the relative PCD path between
 * them is computed from the two URLs. init must run before any call, because it stores the profile
 * and fetches the persistence service.
 */
package de.elvotec.sap.lsconfiguration.service;

import com.weldero.sap.navigation.HostData;
import com.sapportals.portal.prt.service.ServiceFactory;

import de.elvotec.sap.lsconfiguration.model.Cache;
import de.elvotec.sap.lsconfiguration.model.Connection;
import de.elvotec.sap.lsconfiguration.model.LSConfigurationData;
import de.elvotec.sap.lsconfiguration.model.License;
import de.elvotec.sap.lsconfiguration.model.Project;

import java.util.List;
import java.util.Properties;

import org.apache.commons.configuration.HierarchicalConfiguration;
import org.apache.commons.configuration.tree.ConfigurationNode;

/**
 * Reads the configuration through the persistence service and keeps it until
 * invalidateCachedConfigurationData.
 */
public class ConfigurationService implements IConfigurationService {

    /** Profile properties: PCD URLs and web paths of the frontend components. */
    public static final String FRONTEND_COMPONENT_PCD_URL = "frontendComponent.pcdUrl";
    public static final String FRONTEND_COMPONENT_WEB_PATH = "frontendComponent.webPath";
    public static final String SMARTVIEW_PROXY_PCD_URL = "smartViewProxy.pcdUrl";
    public static final String SMARTVIEW_PROXY_WEB_PATH = "smartViewProxy.webPath";

    private IConfigurationPersistenceService persistenceService;
    private Properties profile;
    /**
     * Null means not loaded; the first read sets it, and invalidateCachedConfigurationData or
     * destroy clears it.
     */
    private LSConfigurationData cachedConfigurationData;

    public void init(Properties profile) {
        this.profile = profile;
        persistenceService = (IConfigurationPersistenceService) ServiceFactory.getService(IConfigurationPersistenceService.KEY);
    }

    public void destroy() {
        invalidateCachedConfigurationData();
    }

    public synchronized LSConfigurationData getConfiguration() throws ConfigurationAccessException {
        // Because the method is synchronized, concurrent first reads load the tree only once. All
        // callers share the returned object, so changes they make to it show in later reads until
        // the cache is invalidated.
        if (cachedConfigurationData == null) {
            cachedConfigurationData = persistenceService.getConfiguration();
        }
        return cachedConfigurationData;
    }

    public synchronized void invalidateCachedConfigurationData() {
        cachedConfigurationData = null;
    }

    public List getAllLiveserverConnectionSettings() throws ConfigurationAccessException {
        // Each call wraps the nodes in new Connection objects, so the list is new but the nodes
        // behind it belong to the cached tree.
        return getConfiguration().getConnections();
    }

    /**
     * @return the active connection, null if none is
     */
    public Connection getActiveLiveserverConnectionSettings() throws ConfigurationAccessException {
        // Returns the first connection marked active in tree order; any later active connection is
        // ignored.
        for (Connection connection : getConfiguration().getConnections()) {
            if (connection.isActive()) {
                return connection;
            }
        }
        return null;
    }

    public Connection getConnectionForConfigurationKey(String configurationKey) throws ConfigurationAccessException {
        return getConnectionForConfigurationKey(configurationKey, false);
    }

    /**
     * @return the connection named configurationKey; with allowDefault the active one when none
     *         is; else null
     */
    public Connection getConnectionForConfigurationKey(String configurationKey, boolean allowDefault) throws ConfigurationAccessException {
        Connection connection = getConnectionByConnectionName(configurationKey);
        // The default applies only when the name matches nothing; an unknown key with allowDefault
        // gives the active connection, or null if none is active.
        return connection == null && allowDefault ? getActiveLiveserverConnectionSettings() : connection;
    }

    public Connection getConnectionByHostAndPort(HostData host) {
        for (Connection connection : getConfiguration().getConnections()) {
            // Compares against a HostData built from each connection, so a connection without a
            // port matches only a HostData with port 0; the first match in tree order wins.
            if (host.equals(new HostData(connection.getHost(), connection.getPort()))) {
                return connection;
            }
        }
        return null;
    }

    public Connection getConnectionByConnectionName(String connectionName) {
        return getConfiguration().getConnection(connectionName);
    }

    public List getAllLicenseSettings() throws ConfigurationAccessException {
        return getConfiguration().getLicenses();
    }

    public License getLicenseSettings(String name) throws ConfigurationAccessException {
        for (License license : getConfiguration().getLicenses()) {
            // A null or empty name returns the first license, whatever its name.
            if (name == null || name.length() == 0 || name.equals(license.getName())) {
                return license;
            }
        }
        return null;
    }

    public Cache getCacheSettings() throws ConfigurationAccessException {
        return getConfiguration().getCache();
    }

    public LSConfigurationData getConfigurationByKey(String configurationKey) throws ConfigurationAccessException {
        // Reads the stored tree directly instead of the cached one and fails for an unknown key;
        // the result is a copy that keeps only connections with that name.
        return removeUnwantedConnections(persistenceService.getConfiguration(configurationKey), configurationKey, false);
    }

    public Project getProjectForConfigurationKey(String configurationKey) throws ConfigurationAccessException {
        return getProjectFromConnection(getConnectionForConfigurationKey(configurationKey));
    }

    /**
     * @return the connection's first project, null if it has none
     */
    public Project getProjectFromConnection(Connection connection) throws ConfigurationAccessException {
        // Only the first accessproj child counts; a null connection gives null instead of failing.
        List<ConfigurationNode> projects = connection == null ? null : connection.getConfigurationNode().getChildren(Project.ELEMENT_NAME);
        return projects == null || projects.isEmpty() ? null : new Project(projects.get(0));
    }

    public String getCmsPrivateDigestElement(String elementName, String digestName) throws ConfigurationAccessException {
        // Looks up the key digestName.elementName in the cached tree; for example, digest "d" and
        // element "e" read key "d.e".
        return getConfiguration().getConfiguration().getString(digestName + "." + elementName);
    }

    public String getFrontendComponentPcdUrl() {
        return profile.getProperty(FRONTEND_COMPONENT_PCD_URL);
    }

    public String getFrontendComponentWebPath() {
        return profile.getProperty(FRONTEND_COMPONENT_WEB_PATH);
    }

    public String getSmartViewProxyPcdUrl() {
        return profile.getProperty(SMARTVIEW_PROXY_PCD_URL);
    }

    public String getSmartViewProxyWebPath() {
        return profile.getProperty(SMARTVIEW_PROXY_WEB_PATH);
    }

    /**
     * For example from "pcd:portal_content/a/fc" to "pcd:portal_content/b/sv": "../../b/sv".
     */
    public String getRelativePcdPathFromFrontendComponentToSmartView() {
        // Both URLs are split on "/". Example: from "x/y/fc" to "x/y/sv" the first two segments
        // are shared, fc adds one "..", and sv follows, giving "../sv".
        String[] from = getFrontendComponentPcdUrl().split("/");
        String[] to = getSmartViewProxyPcdUrl().split("/");
        int common = 0;
        // Counts only the leading run of equal segments; counting stops at the first difference,
        // so equal segments after it do not count.
        while (common < from.length && common < to.length && from[common].equals(to[common])) {
            common++;
        }
        StringBuilder path = new StringBuilder();
        // Adds one ".." for each remaining segment of the frontend URL, including its last
        // segment.
        for (int i = common; i < from.length; i++) {
            path.append(path.length() > 0 ? "/" : "").append("..");
        }
        for (int i = common; i < to.length; i++) {
            path.append(path.length() > 0 ? "/" : "").append(to[i]);
        }
        // Identical URLs give an empty string.
        return path.toString();
    }

    /**
     * Works on a clone of the data, so the PCD is never touched.
     */
    public LSConfigurationData removeUnwantedConnections(LSConfigurationData configurationData, String connectionToKeep, boolean removeAll) {
        // Cloning the configuration copies its node tree, so removing children from the copy
        // leaves the cached tree as it is.
        LSConfigurationData copy = new LSConfigurationData((HierarchicalConfiguration) configurationData.getConfiguration().clone());
        // getConnections builds a new list, so removing nodes inside the loop does not disturb the
        // iteration.
        for (Connection connection : copy.getConnections()) {
            // Every connection is removed when removeAll is set or connectionToKeep is null;
            // otherwise all except those named connectionToKeep are removed, so duplicates of that
            // name all stay.
            if (removeAll || connectionToKeep == null || !connectionToKeep.equals(connection.getName())) {
                copy.getConfiguration().getRootNode().removeChild(connection.getConfigurationNode());
            }
        }
        return copy;
    }
}
