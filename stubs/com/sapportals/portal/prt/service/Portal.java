package com.sapportals.portal.prt.service;

import com.weldero.sap.navigation.cache.NavigationCacheInvalidationService;
import com.weldero.sap.navigation.cache.NavigationCacheInvalidationServiceImpl;
import com.sap.security.api.UMFactory;
import com.sapportals.portal.pcd.gl.PcdContext;

import de.elvotec.sap.lsconfiguration.model.Connection;
import de.elvotec.sap.lsconfiguration.service.ConfigurationPersistenceService;
import de.elvotec.sap.lsconfiguration.service.ConfigurationService;
import de.elvotec.sap.lsconfiguration.service.IConfigurationPersistenceService;
import de.elvotec.sap.lsconfiguration.service.IConfigurationService;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.naming.NamingException;

/**
 * Stand-in for the SAP portal's start-up, doing the portal's part for this application and no
 * more: the base folder in the PCD as a deployment creates it, the service user and a logged-in
 * user, and the services, started with the settings as their profile and registered under their
 * KEYs.
 */
public class Portal {

    private final List<IService> services = new ArrayList<IService>();

    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        InputStream in = Portal.class.getResourceAsStream("/lsconfiguration.properties");
        try {
            settings.load(in);
        } finally {
            in.close();
        }
        Portal portal = new Portal();
        portal.start(settings);
        IConfigurationService configurationService = (IConfigurationService) ServiceFactory.getService(IConfigurationService.KEY);
        List<Connection> connections = configurationService.getAllLiveserverConnectionSettings();
        System.out.println("Stored connections: " + connections.size());
        for (Connection connection : connections) {
            System.out.println("  " + connection.getName() + " " + connection.getHost() + ":" + connection.getPort() + (connection.isActive() ? " (active)" : ""));
        }
        portal.stop();
    }

    public void start(Properties settings) throws NamingException {
        PcdContext.ROOT.createSubcontext(settings.getProperty(ConfigurationPersistenceService.BASE_FOLDER), null, -1);
        UMFactory.getServiceUserFactory().register(settings.getProperty(ConfigurationPersistenceService.SERVICE_USER));
        UMFactory.setLoggedInUser(UMFactory.getUserFactory().register("Administrator"));
        start(IConfigurationPersistenceService.KEY, new ConfigurationPersistenceService(), settings);
        start(IConfigurationService.KEY, new ConfigurationService(), settings);
        start(NavigationCacheInvalidationService.KEY, new NavigationCacheInvalidationServiceImpl(), settings);
    }

    private void start(String key, IService service, Properties settings) {
        service.init(settings);
        ServiceFactory.register(key, service);
        services.add(service);
        System.out.println("Started " + key);
    }

    public void stop() {
        Collections.reverse(services);
        for (IService service : services) {
            service.destroy();
        }
        System.out.println("Stopped " + services.size() + " services");
    }
}
