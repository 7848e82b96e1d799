package com.sapportals.portal.pcd.gl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.naming.ContextNotEmptyException;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

/**
 * Stand-in for the SAP portal's content directory (PCD): an in-memory tree of folders, each with
 * its attributes and lock. ROOT is "pcd:portal_content"; lookup also takes a full path under it.
 */
public class PcdContext implements IPcdContext {

    public static final PcdContext ROOT = new PcdContext("pcd:portal_content", null);

    private final String path;
    private final IPcdAttributes attributes = new PcdAttributes();
    private final List<PcdContext> children = new ArrayList<PcdContext>();
    private ILock lock;

    private PcdContext(String path, Attributes attributes) {
        this.path = path;
        if (attributes != null) {
            for (NamingEnumeration<? extends Attribute> all = attributes.getAll(); all.hasMoreElements();) {
                this.attributes.put((Attribute) all.nextElement().clone());
            }
        }
    }

    public String getAccessUrl() {
        return path;
    }

    public String getNameInNamespace() {
        return path;
    }

    public Object lookup(String name) throws NamingException {
        if (name.equals(path)) {
            return this;
        }
        String relative = name.startsWith(path + "/") ? name.substring(path.length() + 1) : name;
        PcdContext folder = this;
        for (String part : relative.split("/")) {
            if (part.length() == 0) {
                continue;
            }
            PcdContext next = null;
            for (PcdContext child : folder.children) {
                if (child.path.equals(folder.path + "/" + part)) {
                    next = child;
                }
            }
            if (next == null) {
                throw new NameNotFoundException(folder.path + "/" + part + " does not exist.");
            }
            folder = next;
        }
        return folder;
    }

    private PcdContext folder(String name) throws NamingException {
        return (PcdContext) lookup(name);
    }

    public NamingEnumeration list(String name) throws NamingException {
        final Iterator<PcdContext> folders = new ArrayList<PcdContext>(folder(name).children).iterator();
        return new NamingEnumeration<Entry>() {
            public boolean hasMore() {
                return folders.hasNext();
            }

            public boolean hasMoreElements() {
                return folders.hasNext();
            }

            public Entry next() {
                String childPath = folders.next().path;
                return new Entry(childPath.substring(childPath.lastIndexOf('/') + 1));
            }

            public Entry nextElement() {
                return next();
            }

            public void close() {
            }
        };
    }

    public IPcdContext createSubcontext(String name, Attributes attributes, int position) throws NamingException {
        int slash = name.lastIndexOf('/');
        PcdContext parent = folder(name.substring(0, Math.max(slash, 0)));
        String childPath = parent.path + "/" + name.substring(slash + 1);
        for (PcdContext child : parent.children) {
            if (child.path.equals(childPath)) {
                throw new NameAlreadyBoundException(childPath + " exists already.");
            }
        }
        PcdContext child = new PcdContext(childPath, attributes);
        parent.children.add(position < 0 ? parent.children.size() : position, child);
        return child;
    }

    /**
     * Unlike the JNDI Context contract, under which destroySubcontext succeeds even when the last
     * part of the name is not bound, this stub throws NameNotFoundException from folder(name) for
     * a folder that does not exist.
     */
    public void destroySubcontext(String name) throws NamingException {
        PcdContext child = folder(name);
        if (!child.children.isEmpty()) {
            throw new ContextNotEmptyException(child.path + " has subfolders.");
        }
        folder(name.substring(0, Math.max(name.lastIndexOf('/'), 0))).children.remove(child);
    }

    public IPcdAttributes getAttributes(String name) throws NamingException {
        return folder(name).attributes;
    }

    /**
     * ADD_ATTRIBUTE and REPLACE_ATTRIBUTE are handled alike in this stub, and each change replaces
     * the whole stored attribute, whereas in JNDI ADD_ATTRIBUTE adds the given values to an
     * attribute that already exists. REMOVE_ATTRIBUTE drops the attribute by its ID whatever
     * values it carries, whereas JNDI removes only the listed values when some are given.
     */
    public void modifyAttributes(String name, int operation, Attributes changes) throws NamingException {
        Attributes target = folder(name).attributes;
        for (Attribute attribute : Collections.list(changes.getAll())) {
            if (operation == DirContext.REMOVE_ATTRIBUTE) {
                target.remove(attribute.getID());
            } else {
                target.put((Attribute) attribute.clone());
            }
        }
    }

    public synchronized ILock getLock() {
        return lock;
    }

    public synchronized ILock lock(final String userId, final String sessionId, String reason) throws LockingException {
        if (lock != null) {
            throw new LockingException(path + " is locked by " + lock.getUserId() + ".");
        }
        lock = new ILock() {
            public String getUserId() {
                return userId;
            }

            public String getSessionId() {
                return sessionId;
            }

            public void release(String releasingUserId, String releasingSessionId) throws LockingException {
                synchronized (PcdContext.this) {
                    if (lock == this) {
                        if (!userId.equals(releasingUserId) || !sessionId.equals(releasingSessionId)) {
                            throw new LockingException(path + " is locked by another session.");
                        }
                        lock = null;
                    }
                }
            }
        };
        return lock;
    }

    /** A listed child: its name relative to the listed folder. */
    static class Entry extends NameClassPair implements IPcdSearchResult {

        Entry(String name) {
            super(name, IPcdContext.class.getName());
        }
    }
}
