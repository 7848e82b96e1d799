/*
 * Checks the navigation cache invalidation service after the portal starts with two stored
 * connections, alpha and beta. Setup stores both connections through the persistence service. It
 * then drops the configuration service's cached data so the connections are read afresh, and
 * destroys and re-inits the invalidation service so its jobs follow them. Finally it fills the
 * shared NavigationCache with two alpha entries and one beta entry. The tests trigger a job, read
 * its update info and count the cache entries each host still holds; unknown connection keys give
 * false, null or zero.
 */
package com.weldero.sap.navigation.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.weldero.sap.navigation.HostData;
import com.weldero.sap.navigation.cache.NavigationCacheInvalidationService.ConnectionUpdateInfo;
import com.sapportals.portal.prt.service.IService;
import com.sapportals.portal.prt.service.Portal;
import com.sapportals.portal.prt.service.ServiceFactory;

import de.elvotec.sap.lsconfiguration.model.Connection;
import de.elvotec.sap.lsconfiguration.service.ConfigurationPersistenceService;
import de.elvotec.sap.lsconfiguration.service.IConfigurationPersistenceService;
import de.elvotec.sap.lsconfiguration.service.IConfigurationService;

import java.util.Date;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The invalidation service as the start joins it, over two stored connections.
 */
public class NavigationCacheInvalidationServiceTest {

    private final Portal portal = new Portal();
    /**
     * The cache is one shared instance, so setUp empties both hosts before filling them; entries
     * left by another test would otherwise change the counts asserted below.
     */
    private final NavigationCache cache = NavigationCache.getInstance();
    private final HostData alphaHost = new HostData("alpha.example", 8080);
    private final HostData betaHost = new HostData("beta.example", 8080);
    private NavigationCacheInvalidationService service;

    @Before
    public void setUp() throws Exception {
        Properties settings = new Properties();
        settings.load(getClass().getResourceAsStream("/lsconfiguration.properties"));
        // A base folder made unique by nanoTime keeps connections stored by earlier runs out of
        // the configuration this portal reads.
        settings.setProperty(ConfigurationPersistenceService.BASE_FOLDER, "pcd:portal_content/navigation" + System.nanoTime());
        portal.start(settings);
        IConfigurationPersistenceService persistence = (IConfigurationPersistenceService) ServiceFactory.getService(IConfigurationPersistenceService.KEY);
        persistence.addConnection(connection("alpha", alphaHost));
        persistence.addConnection(connection("beta", betaHost));
        // the jobs follow the connections stored when the service starts
        ((IConfigurationService) ServiceFactory.getService(IConfigurationService.KEY)).invalidateCachedConfigurationData();
        // The service already started with the portal, before these connections existed; destroy
        // followed by init makes it schedule jobs for the connections now stored.
        IService started = (IService) ServiceFactory.getService(NavigationCacheInvalidationService.KEY);
        started.destroy();
        started.init(settings);
        service = (NavigationCacheInvalidationService) started;
        cache.invalidate(alphaHost);
        cache.invalidate(betaHost);
        cache.put(alphaHost, "/home", "alpha home");
        cache.put(alphaHost, "/news", "alpha news");
        cache.put(betaHost, "/home", "beta home");
    }

    @After
    public void tearDown() {
        portal.stop();
    }

    private static Connection connection(String name, HostData host) {
        Connection connection = new Connection();
        connection.setName(name);
        connection.setHost(host.getHost());
        connection.setPort(host.getPort());
        return connection;
    }

    @Test
    public void triggeredJobInvalidatesItsConnectionAndRecordsTheRun() throws Exception {
        assertArrayEquals(new String[] {"alpha", "beta"}, service.getScheduledConnectionKeys());
        assertEquals(2, service.getDeliveryServerConnections().size());
        ConnectionUpdateInfo info = service.getConnectionUpdateInfo("alpha");
        assertEquals(Long.valueOf(0), info.getExecutionAmount());
        assertNull(info.getPreviousTriggerDate());
        Date before = new Date();

        // The info object read before the run is the one updated by it, so the asserts below see
        // the run through info without fetching it again.
        assertTrue(service.triggerInvalidationJob("alpha", "admin"));

        assertEquals(Long.valueOf(1), info.getExecutionAmount());
        // Two entries were removed by the job, the /home and /news put for alphaHost in setUp.
        assertEquals(Integer.valueOf(2), info.getPreviousInvalidationEntryAmount());
        assertFalse(info.getPreviousTriggerDate().before(before));
        assertTrue(info.getPreviousExecutionTime() >= 0);
        // 3500 * 1000 ms is 3500 seconds, so the next trigger must lie at least that far after the
        // moment taken before the run.
        assertTrue(info.getNextScheduledTriggerDate().getTime() > before.getTime() + 3500 * 1000);
        assertFalse(info.isCurrentlyExecuting());
        // invalidate returns how many entries it removed: 0 shows the job emptied alpha, while
        // beta's single entry is untouched and gives 1.
        assertEquals(0, cache.invalidate(alphaHost));
        assertEquals(1, service.invalidateCacheEntriesForConnection("beta"));
    }

    @Test
    public void unknownConnectionKeysGiveNothing() throws Exception {
        assertFalse(service.triggerInvalidationJob("gamma", "admin"));
        assertNull(service.getConnectionUpdateInfo("gamma"));
        assertEquals(0, service.invalidateCacheEntriesForConnection("gamma"));
        // Beta's entry is still present (count 1), so the unknown key invalidated nothing else.
        assertEquals(1, cache.invalidate(betaHost));
    }
}
