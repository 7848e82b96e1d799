package com.weldero.sap.util;

import com.weldero.sap.exception.NamingRuntimeException;
import com.sap.security.api.IUser;
import com.sapportals.portal.pcd.gl.ILock;
import com.sapportals.portal.pcd.gl.IPcdAttribute;
import com.sapportals.portal.pcd.gl.IPcdAttributes;
import com.sapportals.portal.pcd.gl.IPcdContext;
import com.sapportals.portal.pcd.gl.PcdAttributes;
import com.sapportals.portal.pcd.gl.PcdContext;

import javax.naming.NamingException;
import javax.naming.directory.DirContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Access to the PCD. The last argument of each method is quiet: true logs a failure and returns
 * null (or does nothing), false throws it as NamingRuntimeException.
 */
public class PcdUtil {

    private static final Log LOG = LogFactory.getLog(PcdUtil.class);

    private static final PcdUtil INSTANCE = new PcdUtil();

    public static PcdUtil getInstance() {
        return INSTANCE;
    }

    public String composePcdPath(String folder, String name) {
        return folder + "/" + name;
    }

    public IPcdContext lookupPcdContext(IUser user, String path, boolean quiet) {
        try {
            return (IPcdContext) PcdContext.ROOT.lookup(path);
        } catch (NamingException e) {
            return fail("Lookup of " + path + " for user " + user + " failed.", e, quiet);
        }
    }

    public IPcdAttributes createAttributes() {
        return new PcdAttributes();
    }

    /**
     * @param position index among the other children of parent, -1 puts the new folder last
     */
    public IPcdContext createContext(IPcdContext parent, String name, IPcdAttributes attributes, int position, boolean quiet) {
        try {
            return parent.createSubcontext(name, attributes, position);
        } catch (NamingException e) {
            return fail("Creating " + name + " failed.", e, quiet);
        }
    }

    /**
     * @param copy true hands out a copy that the caller may change, false the folder's own
     *            attributes
     */
    public IPcdAttributes getAttributes(IPcdContext context, boolean copy, boolean quiet) {
        try {
            IPcdAttributes attributes = context.getAttributes("");
            return copy ? (IPcdAttributes) attributes.clone() : attributes;
        } catch (NamingException e) {
            return fail("Reading the attributes failed.", e, quiet);
        }
    }

    public IPcdAttribute getAttribute(IPcdContext context, String name, boolean quiet) {
        IPcdAttributes attributes = getAttributes(context, false, quiet);
        return attributes == null ? null : (IPcdAttribute) attributes.get(name);
    }

    /**
     * @return the first value of the attribute, null if the folder has none
     */
    public Object getAttributeValue(IPcdContext context, String name, boolean quiet) {
        try {
            IPcdAttribute attribute = getAttribute(context, name, quiet);
            return attribute == null || attribute.size() == 0 ? null : attribute.get(0);
        } catch (NamingException e) {
            return fail("Reading " + name + " failed.", e, quiet);
        }
    }

    public void replaceOrAddAttributes(IPcdContext context, IPcdAttributes attributes, boolean quiet) {
        modifyAttributes(context, DirContext.REPLACE_ATTRIBUTE, attributes, quiet);
    }

    public void removeAttributes(IPcdContext context, IPcdAttributes attributes, boolean quiet) {
        modifyAttributes(context, DirContext.REMOVE_ATTRIBUTE, attributes, quiet);
    }

    private void modifyAttributes(IPcdContext context, int operation, IPcdAttributes attributes, boolean quiet) {
        try {
            context.modifyAttributes("", operation, attributes);
        } catch (NamingException e) {
            fail("Writing the attributes failed.", e, quiet);
        }
    }

    /**
     * Removes the folder at path; it must have no subfolders.
     */
    public void removePcdContext(IUser user, String path, boolean quiet) {
        IPcdContext parent = lookupPcdContext(user, path.substring(0, path.lastIndexOf('/')), quiet);
        try {
            if (parent != null) {
                parent.destroySubcontext(path.substring(path.lastIndexOf('/') + 1));
            }
        } catch (NamingException e) {
            fail("Removing " + path + " failed.", e, quiet);
        }
    }

    /**
     * Locks the folder for the user's session.
     * @param takeOwnLock true hands back a lock that this user and session hold already, false
     *            refuses it as any other lock
     */
    public ILock createOrTakeLock(IPcdContext context, String userId, String sessionId, String reason, boolean takeOwnLock, boolean quiet) {
        try {
            ILock lock = context.getLock();
            if (takeOwnLock && lock != null && lock.getUserId().equals(userId) && lock.getSessionId().equals(sessionId)) {
                return lock;
            }
            return context.lock(userId, sessionId, reason);
        } catch (NamingException e) {
            return fail("Locking failed: " + reason, e, quiet);
        }
    }

    private <T> T fail(String message, NamingException e, boolean quiet) {
        if (!quiet) {
            throw new NamingRuntimeException(e);
        }
        LOG.debug(message, e);
        return null;
    }
}
