package com.sapportals.portal.pcd.gl;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;

/**
 * Stand-in for the SAP portal's content directory (PCD): a folder, addressed by its path
 * ("pcd:portal_content/..."); names passed to its methods are paths relative to it.
 */
public interface IPcdContext {

    /** The folder's path. */
    String getAccessUrl() throws NamingException;

    /** The folder's path. */
    String getNameInNamespace() throws NamingException;

    Object lookup(String name) throws NamingException;

    /** The direct children of the folder at name, each a NameClassPair and an IPcdSearchResult. */
    NamingEnumeration list(String name) throws NamingException;

    /** @param position index among the other children, -1 puts the new folder last */
    IPcdContext createSubcontext(String name, Attributes attributes, int position) throws NamingException;

    /** Refuses a folder that still has children. */
    void destroySubcontext(String name) throws NamingException;

    /** The folder's own attributes. */
    IPcdAttributes getAttributes(String name) throws NamingException;

    /** @param operation DirContext.REPLACE_ATTRIBUTE (replaces or adds) or REMOVE_ATTRIBUTE */
    void modifyAttributes(String name, int operation, Attributes attributes) throws NamingException;

    /** The lock on the folder, null when it is free. */
    ILock getLock();

    /** Refused while the folder is locked. */
    ILock lock(String userId, String sessionId, String reason) throws LockingException;
}
