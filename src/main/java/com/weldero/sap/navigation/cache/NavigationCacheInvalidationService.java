package com.weldero.sap.navigation.cache;

import java.util.Date;
import java.util.List;

/**
 * <p>Interface for the cached navigation contents invalidation service.</p>
 */
public interface NavigationCacheInvalidationService {

	/**
	 * Registry key for this service. It is the fully qualified name of this interface, so it
	 * follows the interface if it is renamed or moved. The two configuration service interfaces
	 * spell their keys out as string literals instead.
	 */
	public static final String KEY = NavigationCacheInvalidationService.class.getName();



	/**
	 * <p>Interface describing the information delivered for a certain connection</p>
	 */
	public static interface ConnectionUpdateInfo {
		/** <p>Returns the key of the connection</p> */
		public String getConnectionKey();

		/** <p>Returns the date when the last update was performed</p> */
		public Date getPreviousTriggerDate();

		/** <p>Returns the next update date</p> */
		public Date getNextScheduledTriggerDate();

		/** <p>Returns the amount of milliseconds the job took with its previous execution</p> */
		public Long getPreviousExecutionTime();

		/** <p>Returns the execution amount of the job</p> */
		public Long getExecutionAmount();

		/** <p>Returns the amount of cache entries deleted with the previous job execution</p> */
		public Integer getPreviousInvalidationEntryAmount();

		/** <p>Returns if the job is currently being executed</p> */
		public boolean isCurrentlyExecuting();
	}



	/**
	 * <p>Triggers a job immediately with the given RFC configuration key.</p>
	 * 
	 * @param connectionKey the RFC connection configuration key, <code>not</code> the encoded one.
	 * @param username the name of the user triggering the job
	 * @return <code>true</code> if the job was triggered
	 * @throws Exception if an error occurred
	 */
	public boolean triggerInvalidationJob(String connectionKey, String username) throws Exception;

	/**
	 * <p>Returns the job statistics for the connection with the given key.</p>
	 * 
	 * @param connectionKey the RFC connection key
	 * @return the job statistics data wrapped in an instance of {@link ConnectionUpdateInfo}
	 * @throws Exception if an error occurred
	 */
	public ConnectionUpdateInfo getConnectionUpdateInfo(String connectionKey) throws Exception;

	/**
	 * <p>Returns all connection keys of which an invalidation job has been scheduled.</p>
	 * 
	 * @return an array of all scheduled connection keys
	 */
	public String[] getScheduledConnectionKeys();

	/** <p>Returns a list of all delivery server connections.</p> */
	public List getDeliveryServerConnections();

	/**
	 * <p>Invalidates all cache entries, identified by their host name and port, of the given connection key.</p>
	 * 
	 * @param connectionKey the RFC connection configuration key, <code>not</code> the encoded one.
	 * @return the amount of invalidated entries.
	 */
	public int invalidateCacheEntriesForConnection(String connectionKey);

}
