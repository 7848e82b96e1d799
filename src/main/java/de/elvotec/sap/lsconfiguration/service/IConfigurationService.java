package de.elvotec.sap.lsconfiguration.service;

import com.weldero.sap.navigation.HostData;
import com.sapportals.portal.prt.service.IService;

import de.elvotec.sap.lsconfiguration.model.Cache;
import de.elvotec.sap.lsconfiguration.model.Connection;
import de.elvotec.sap.lsconfiguration.model.LSConfigurationData;
import de.elvotec.sap.lsconfiguration.model.License;
import de.elvotec.sap.lsconfiguration.model.Project;

import java.util.List;

/**
 * Service for configuration access
 */
public interface IConfigurationService extends IService {

    /**
     * Name of service for lookup on ServiceFactory
     */
    public static final String KEY = "de.elvotec.sap.lsconfiguration.service.ConfigurationService";

    /**
     * Returns every configured connection; getActiveLiveserverConnectionSettings returns only the
     * selected one. The raw List declares no element type.
     */
    List getAllLiveserverConnectionSettings() throws ConfigurationAccessException;

    /**
     * @return the <i>selected/active</i> live server network connection(s) settings.
     * @throws ConfigurationAccessException
     */
    Connection getActiveLiveserverConnectionSettings() throws ConfigurationAccessException;

    /**
     * All license configurations; getLicenseSettings picks one by name, or the default when the
     * name is null or empty.
     */
    List getAllLicenseSettings() throws ConfigurationAccessException;

    /**
     * @param name name of configuration to get, may be null.
     * @return specified or default License configuration if name is null/empty
     * @throws ConfigurationAccessException
     */
    License getLicenseSettings(String name) throws ConfigurationAccessException;

    /**
     * A single cache configuration, unlike connections and licenses, which come as lists.
     */
    Cache getCacheSettings() throws ConfigurationAccessException;

    /**
     * Gets complete configuration data, e.g. for display in UI.
     */
    LSConfigurationData getConfiguration() throws ConfigurationAccessException;

    /**
     * Looks up by key, unlike getConfiguration(), which takes none.
     */
    LSConfigurationData getConfigurationByKey(String configurationKey) throws ConfigurationAccessException;
    
    /**
     * Resolves the project from a configuration key; getProjectFromConnection starts from a
     * Connection instead.
     */
    Project getProjectForConfigurationKey(String configurationKey) throws ConfigurationAccessException;


    Project getProjectFromConnection(Connection connection) throws ConfigurationAccessException;

    /**
     * One-argument form. The overload below also takes allowDefault, as getConfiguration(String,
     * boolean) does in IConfigurationPersistenceService.
     */
    Connection getConnectionForConfigurationKey(String configurationKey) throws ConfigurationAccessException;

    Connection getConnectionForConfigurationKey(String configurationKey, boolean allowDefault) throws ConfigurationAccessException;
    
    /**
     * Get Element from Configuration PCD folder.
     * @param elementName name of the element to get
     * @return the element's text
     */
    String getCmsPrivateDigestElement(String elementName, String digestName) throws ConfigurationAccessException;

    /** 
     * @return PCD folder of the CM frontend component PCD folder
     */
     String getFrontendComponentPcdUrl();
     
     /** 
      * @return the web path of the FC corresponding to its pcd resource path given in {@link #getFrontendComponentPcdUrl()}
      */
     String getFrontendComponentWebPath();

     /** 
      * @return the relative pcd path from the frontend component again to the smartview frontend component
      */
     String getRelativePcdPathFromFrontendComponentToSmartView();
     
    /** 
     * @return PCD folder from the CM SmartView Proxy Frontend Component
     */
    String getSmartViewProxyPcdUrl();
    
    /** 
     * @return WebPath of the CM SmartView Proxy Frontend Component
     */
    String getSmartViewProxyWebPath();
    
    /**
     * Gets the configuration connection by hostname and port
     * @param host
     * @return Connection
     */
	Connection getConnectionByHostAndPort(HostData host); 
	
	/**
     * Gets the configuration connection by connection name
     * @param connectionName
     * @return Connection
     */
	Connection getConnectionByConnectionName(String connectionName); 
	
	
	/**
	 * invalidates cachedConfigurationData
	 */
	void invalidateCachedConfigurationData();

	/**
	 * Removes Unwanted Connections based on the given parameters
	 * @param configurationData the configurationData to remove from
	 * @param connectionToKeep the identifier (name) of the Connection to keep (if not null)
	 * @param removeAll if true, all connections should be removed 
	 * @return the new LSConfigurationData
	 */
	public LSConfigurationData removeUnwantedConnections(LSConfigurationData configurationData, String connectionToKeep, boolean removeAll) ;

}
