/*
 * Checks the persistence service and the configuration service together after the portal starts
 * with a fresh base folder. Setup stores two connections: alpha (inactive, port 8080) and beta
 * (active, port 9090, with the news project). It also stores one license, cache settings and
 * navigation settings. It then invalidates the configuration service's cached data, which was read
 * at the start before any of these existed. The persistence service reads the store on each call,
 * while the configuration service keeps what it read until it is invalidated, and
 * removeUnwantedConnections filters a data object without touching the store.
 */
package de.elvotec.sap.lsconfiguration.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.weldero.sap.navigation.HostData;
import com.sapportals.portal.pcd.gl.PcdContext;
import com.sapportals.portal.prt.service.Portal;
import com.sapportals.portal.prt.service.ServiceFactory;

import de.elvotec.sap.lsconfiguration.model.Cache;
import de.elvotec.sap.lsconfiguration.model.Connection;
import de.elvotec.sap.lsconfiguration.model.LSConfigurationData;
import de.elvotec.sap.lsconfiguration.model.License;
import de.elvotec.sap.lsconfiguration.model.Navigation;
import de.elvotec.sap.lsconfiguration.model.Project;

import java.util.Collections;
import java.util.Properties;

import javax.naming.NamingEnumeration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The configuration services as the start joins them.
 */
public class ConfigurationServicesTest {

    /**
     * Counter giving each test its own base folder, since PcdContext.ROOT outlives a single test.
     */
    private static int folders;

    private Portal portal = new Portal();
    private String base;
    private IConfigurationPersistenceService persistence;
    private IConfigurationService service;

    @Before
    public void setUp() throws Exception {
        Properties settings = new Properties();
        settings.load(getClass().getResourceAsStream("/lsconfiguration.properties"));
        base = "pcd:portal_content/services" + folders++;
        settings.setProperty(ConfigurationPersistenceService.BASE_FOLDER, base);
        portal.start(settings);
        persistence = (IConfigurationPersistenceService) ServiceFactory.getService(IConfigurationPersistenceService.KEY);
        service = (IConfigurationService) ServiceFactory.getService(IConfigurationService.KEY);

        persistence.addConnection(connection("alpha", "alpha.example", 8080, false));
        Connection beta = connection("beta", "beta.example", 9090, true);
        Project project = new Project();
        project.setName("news");
        beta.getConfigurationNode().addChild(project.getConfigurationNode());
        persistence.addConnection(beta);
        License license = new License();
        license.setName("main");
        persistence.save(license);
        Cache cache = new Cache();
        cache.setAttribute("size", "100");
        persistence.save(cache);
        Navigation navigation = new Navigation();
        navigation.setAttribute("depth", "3");
        persistence.save(navigation);
        // read at the start, before these were stored
        service.invalidateCachedConfigurationData();
    }

    @After
    public void tearDown() {
        portal.stop();
    }

    private static Connection connection(String name, String host, int port, boolean active) {
        Connection connection = new Connection();
        connection.setName(name);
        connection.setHost(host);
        connection.setPort(port);
        connection.setActive(active);
        return connection;
    }

    private int storedFolders() throws Exception {
        // Counts the direct children of the configuration folder; after setup, the 2 connections,
        // the license, the cache and the navigation make 5.
        NamingEnumeration list = PcdContext.ROOT.list(base + "/configuration");
        return Collections.list(list).size();
    }

    @Test
    public void persistenceServiceReadsAndWritesTheStoredConfiguration() throws Exception {
        LSConfigurationData data = persistence.getConfiguration();
        assertEquals(2, data.getConnections().size());
        assertEquals("main", data.getLicenses().get(0).getName());
        assertEquals("100", data.getCache().getAttribute("size"));
        assertEquals("3", data.getNavigation().getAttribute("depth"));
        assertEquals(5, storedFolders());

        // A known key returns the full configuration with both connections. An unknown key does
        // the same only when the second argument is true; otherwise it throws a
        // ConfigurationAccessException naming the key.
        assertEquals(2, persistence.getConfiguration("alpha").getConnections().size());
        assertEquals(2, persistence.getConfiguration("gamma", true).getConnections().size());
        try {
            persistence.getConfiguration("gamma");
            fail();
        } catch (ConfigurationAccessException e) {
            assertTrue(e.getMessage().contains("gamma"));
        }

        Connection alpha = data.getConnection("alpha");
        alpha.setPort(8443);
        // Saving one connection writes that element, and saving data writes the whole
        // configuration, including the added digest.key property.
        persistence.save(alpha);
        data.getConfiguration().addProperty("digest.key", "secret");
        persistence.save(data);
        LSConfigurationData stored = persistence.getConfiguration();
        assertEquals(8443, stored.getConnection("alpha").getPort());
        assertEquals("secret", stored.getConfiguration().getString("digest.key"));

        // deleteConnection returns whether a connection with that name existed.
        assertTrue(persistence.deleteConnection("alpha"));
        assertFalse(persistence.deleteConnection("gamma"));
        assertNull(persistence.getConfiguration().getConnection("alpha"));
        // Still 5 after deleting alpha: 5 from setup, plus 1 digest folder from saving data, minus
        // alpha's folder.
        assertEquals(5, storedFolders());
    }

    @Test
    public void configurationServiceLooksUpTheStoredConfiguration() throws Exception {
        assertEquals(2, service.getAllLiveserverConnectionSettings().size());
        // Beta is the only connection stored with active set to true.
        assertEquals("beta", service.getActiveLiveserverConnectionSettings().getName());
        assertEquals("alpha", service.getConnectionForConfigurationKey("alpha").getName());
        assertNull(service.getConnectionForConfigurationKey("gamma"));
        // With true an unknown key gives beta rather than null.
        assertEquals("beta", service.getConnectionForConfigurationKey("gamma", true).getName());
        assertEquals("alpha", service.getConnectionByHostAndPort(new HostData("alpha.example", 8080)).getName());
        // Host and port must both match: alpha's host with beta's port gives null.
        assertNull(service.getConnectionByHostAndPort(new HostData("alpha.example", 9090)));
        assertEquals("beta", service.getConnectionByConnectionName("beta").getName());
        assertEquals("main", service.getLicenseSettings("main").getName());
        // An empty license name still returns the stored license, main.
        assertEquals("main", service.getLicenseSettings("").getName());
        assertNull(service.getLicenseSettings("other"));
        assertEquals(1, service.getAllLicenseSettings().size());
        assertEquals("100", service.getCacheSettings().getAttribute("size"));
        assertEquals("news", service.getProjectForConfigurationKey("beta").getName());
        // alpha has no project, so the lookup gives null.
        assertNull(service.getProjectFromConnection(service.getConnectionByConnectionName("alpha")));
        // No digest element is stored at setup, so null.
        assertNull(service.getCmsPrivateDigestElement("key", "digest"));
        // Looked up by key, the configuration holds only that connection: 1 of the 2 stored.
        assertEquals("beta", service.getConfigurationByKey("beta").getConnections().get(0).getName());
        assertEquals(1, service.getConfigurationByKey("beta").getConnections().size());

        // These paths are compared as exact strings, so changing any setting or constant they come
        // from breaks this test.
        assertEquals("pcd:portal_content/com.weldero.sap.pct/components/frontend", service.getFrontendComponentPcdUrl());
        assertEquals("/irj/portalapps/com.weldero.sap.pct.frontend", service.getFrontendComponentWebPath());
        assertEquals("pcd:portal_content/com.weldero.sap.pct/smartview/proxy", service.getSmartViewProxyPcdUrl());
        assertEquals("/irj/portalapps/com.weldero.sap.pct.smartview", service.getSmartViewProxyWebPath());
        assertEquals("../../smartview/proxy", service.getRelativePcdPathFromFrontendComponentToSmartView());
    }

    @Test
    public void configurationIsKeptUntilInvalidated() throws Exception {
        LSConfigurationData data = service.getConfiguration();
        // The property added to the cached data reaches the store, as its read after invalidation
        // shows.
        data.getConfiguration().addProperty("digest.key", "secret");
        persistence.deleteConnection("alpha");
        // The cached data still lists alpha after its deletion; only invalidation makes the
        // service read the store again and drop to 1.
        assertEquals(2, service.getAllLiveserverConnectionSettings().size());
        service.invalidateCachedConfigurationData();
        assertEquals(1, service.getAllLiveserverConnectionSettings().size());
        assertEquals("secret", service.getCmsPrivateDigestElement("key", "digest"));
    }

    @Test
    public void removeUnwantedConnectionsLeavesTheStoredDataAlone() throws Exception {
        LSConfigurationData data = service.getConfiguration();
        // false keeps only the named connection and true removes it, leaving 0 of 2. The input
        // data keeps its 2 connections, and the store keeps its 5 folders.
        LSConfigurationData kept = service.removeUnwantedConnections(data, "alpha", false);
        assertEquals(1, kept.getConnections().size());
        assertEquals("alpha", kept.getConnections().get(0).getName());
        assertEquals(0, service.removeUnwantedConnections(data, "alpha", true).getConnections().size());

        assertEquals(2, data.getConnections().size());
        assertEquals(2, persistence.getConfiguration().getConnections().size());
        assertEquals(5, storedFolders());
    }

    /**
     * An unknown key makes this lookup throw instead of returning null.
     */
    @Test(expected = ConfigurationAccessException.class)
    public void configurationByAnUnknownKeyFails() {
        service.getConfigurationByKey("gamma");
    }
}
