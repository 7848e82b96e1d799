package com.sapportals.portal.pcd.gl;

/**
 * Stand-in for the SAP portal's content directory (PCD): a lock that a user's session holds on a
 * folder.
 */
public interface ILock {

    String getUserId();

    String getSessionId();

    /** Frees the folder; refused when another user or session holds the lock. */
    void release(String userId, String sessionId) throws LockingException;
}
