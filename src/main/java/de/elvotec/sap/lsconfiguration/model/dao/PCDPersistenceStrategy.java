/*
 * Stores and loads a hierarchical configuration in a PCD folder on behalf of one portal user.
 * Construction and every load or save run a lazy initialization that resolves the configured
 * service user, falling back to the current portal user, and makes sure the configuration root
 * element exists under the base folder. Load then hands back a PCDConfiguration bound to that
 * user, and save delegates to the configuration's own save, turning access errors into
 * modification errors.
 */
package de.elvotec.sap.lsconfiguration.model.dao;

import com.weldero.sap.util.PcdUtil;
import com.weldero.sap.util.PortalUtil;
import com.sap.security.api.IUser;
import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;
import com.sapportals.portal.pcd.gl.IPcdAttributes;
import com.sapportals.portal.pcd.gl.IPcdContext;

import de.elvotec.sap.lsconfiguration.service.ConfigurationAccessException;
import de.elvotec.sap.lsconfiguration.service.ConfigurationModificationException;

import java.text.MessageFormat;
import java.util.List;

import org.apache.commons.configuration.HierarchicalConfiguration;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PCDPersistenceStrategy implements PersistenceStrategy {

    private static final Log LOG = LogFactory.getLog(PCDPersistenceStrategy.class);

    private String configurationBaseFolderName;

    /**
     * Set only after the base folder lookup succeeds; while it is false, each load and save
     * repeats the whole initialization.
     */
    private boolean initialized = false;
    private static final String DEFAULT_SERVICEUSER_ID = "ot_dsconf_service";
    private String serviceUserId;
    /**
     * Filled by getServiceUser; stays null when neither user lookup yields a principal, which
     * makes load fall back to the current portal user.
     */
    private IUser serviceUser = null;

    /**
     * MessageFormat turns the doubled quotes into single quotes, so a folder named x appears as
     * 'x' in the warning.
     */
    private static final String INIT_ERROR_MSG = "The initialization of the configuration with the PCD folder ''{0}'' failed. Subsequent calls may fail.";

    /**
     * Constructor, initializes the PCD configuration folder.
     * @param args optional PCD base folder name and service user id
     */
    public PCDPersistenceStrategy(List args) {
        // Default folder and service user, used when args is null or empty.
        configurationBaseFolderName = PCDConfiguration.OPENTEXT_FOLDER;
        serviceUserId = DEFAULT_SERVICEUSER_ID;
        // Arguments are positional and cast to String: index 0 replaces the folder, index 1 the
        // service user id, so a one-element list changes only the folder.
        if (args != null && args.size() > 0) {
            configurationBaseFolderName = (String)args.get(0);
            if (args.size() > 1) {
                serviceUserId = (String)args.get(1);
            }
        }
        // Initialization failures are only logged, so the strategy can be built even when PCD
        // cannot be reached; load and save try again.
        init();
    }


    @Override
    public HierarchicalConfiguration load() throws ConfigurationAccessException {
        init();
        IUser user = serviceUser; // starts out as serviceUser
        if (user == null) { // service user not found, use current user
             user = PortalUtil.getUser();
             LOG.info("WSM configuration access: No user="+serviceUserId+" load with current user="+(user == null ? "null" : user.getUniqueName()));
        }

        // A new PCDConfiguration is built on every call, always for the same base folder and root
        // element name.
        return new PCDConfiguration(user, configurationBaseFolderName, PCDConfiguration.OPENTEXT_CONFIGURATION);
    }

    @Override
    public HierarchicalConfiguration save(HierarchicalConfiguration configurationData, boolean tryToContinueOnError, PropertyEntry propertyEntry)
            throws ConfigurationModificationException {
        // A null argument returns null without touching PCD; otherwise the argument must be a
        // PCDConfiguration, such as one from load, or the cast throws ClassCastException.
        if (configurationData != null) {
            init();
            try {
                ((PCDConfiguration) configurationData).save(tryToContinueOnError, propertyEntry);
            } catch (ConfigurationAccessException e) {
                throw new ConfigurationModificationException(e);
            }
            // Returns the same instance it was given.
            return configurationData;
        }
        return null;
    }

    /**
     * Does nothing once initialized; the service user is looked up again only while initialization
     * has not yet succeeded.
     */
    private void init() {
        if (!initialized) {
            // try with service user, then with current user:
            serviceUser = getServiceUser();
            if (serviceUser != null) {
                initWithUser(serviceUser);
            }
            if (!initialized) {
                IUser user = PortalUtil.getUser();
                initWithUser(user);
            }
        }
    }

    /**
     * Tries the service user factory first and, on UMException, a logon ID lookup with the same
     * id; it also stores the result in the serviceUser field and returns null when both lookups
     * fail.
     */
    private IUser getServiceUser() {
        try {
            serviceUser = UMFactory.getServiceUserFactory().getServiceUser(serviceUserId);
            LOG.debug("service user for PCD access: " + serviceUser);
        } catch (UMException e) {
            LOG.warn("Unable to get principal for service user id " + serviceUserId + ".");
            try {
                serviceUser = UMFactory.getUserFactory().getUserByLogonID(serviceUserId);
                LOG.debug("user for PCD access: " + serviceUser);
            } catch (UMException e1) {
                LOG.warn("Unable to get principal for user id " + serviceUserId + ".");
            }
        }
        return serviceUser;
    }

    private void initWithUser(IUser user) {
        if (!initialized) {
            LOG.debug("Trying to initialize with user: " + user);

            // look up configurationBaseFolderName in PCD, then create the configuration root element if missing
            IPcdContext base = null;
            try {
                // If the base folder cannot be looked up, initialization stays unfinished, so init
                // can try the current user next and later calls can retry.
                base = PcdUtil.getInstance().lookupPcdContext(user, configurationBaseFolderName, false);
            } catch (Exception e) {
                LOG.warn(MessageFormat.format(INIT_ERROR_MSG, configurationBaseFolderName), e);
                return;
            }
  
            String configRootElementName = PcdUtil.getInstance().composePcdPath(configurationBaseFolderName, PCDConfiguration.OPENTEXT_CONFIGURATION);
            IPcdContext configRootElement = PcdUtil.getInstance().lookupPcdContext(user, configRootElementName, true);
            // A missing root element is created under the base folder with its element attribute
            // set to the default root name; a failure here is only logged.
            if (configRootElement == null) {
                try {
                    IPcdAttributes attributes = PcdUtil.getInstance().createAttributes();
                    attributes.put(PCDConfiguration.CONFIG_ELEMENT_ATTRIBUTENAME, PCDConfiguration.DEFAULT_ROOT_NAME);
                    PcdUtil.getInstance().createContext(base, PCDConfiguration.OPENTEXT_CONFIGURATION, attributes, -1, false);
                } catch (Exception e) {
                    LOG.warn(MessageFormat.format(INIT_ERROR_MSG, configurationBaseFolderName), e);
                }
            }
            // Reached even when creating the root element failed, so later calls will not attempt
            // the creation again.
            initialized = true;
            LOG.debug("Initialization successful.");
        }

    }


}
