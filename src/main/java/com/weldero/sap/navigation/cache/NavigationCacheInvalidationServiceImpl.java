/*
 * Runs one repeating job per configured delivery server connection, and each job clears that
 * server's entries from the shared NavigationCache. Callers can also trigger a job by hand or read
 * its run statistics. init must run first: it fetches the configuration service, reads the
 * interval and schedules the jobs on a single scheduler thread; destroy stops that thread and
 * forgets the jobs. Scheduled and manual runs both go through Job.execute, which looks up the
 * connection's host and port by name and removes the entries for that HostData. Only init and
 * destroy change the job map, so a connection added later gets no job until init runs again.
 */
package com.weldero.sap.navigation.cache;

import com.weldero.sap.navigation.HostData;
import com.sapportals.portal.prt.service.IService;
import com.sapportals.portal.prt.service.ServiceFactory;

import de.elvotec.sap.lsconfiguration.model.Connection;
import de.elvotec.sap.lsconfiguration.service.IConfigurationService;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Invalidates the cached navigation contents of each delivery server connection in a repeating
 * job of its own.
 */
public class NavigationCacheInvalidationServiceImpl implements NavigationCacheInvalidationService, IService {

    /** Profile property: seconds between two runs of a connection's job. */
    public static final String INVALIDATION_INTERVAL = "navigationCache.invalidationInterval";

    private static final Log LOG = LogFactory.getLog(NavigationCacheInvalidationServiceImpl.class);

    private IConfigurationService configurationService;
    private ScheduledExecutorService scheduler;
    private final Map<String, Job> jobs = new LinkedHashMap<String, Job>();

    /**
     * Schedules one job per connection, keyed by the connection's name.
     */
    public void init(Properties profile) {
        configurationService = (IConfigurationService) ServiceFactory.getService(IConfigurationService.KEY);
        // The interval is parsed as whole seconds; a missing property makes parseLong throw
        // NumberFormatException, so init fails.
        long interval = Long.parseLong(profile.getProperty(INVALIDATION_INTERVAL));
        // Every job runs on this one thread, so scheduled runs of different connections never
        // overlap with each other, and a long run delays the rest.
        scheduler = Executors.newSingleThreadScheduledExecutor();
        for (Object connection : configurationService.getAllLiveserverConnectionSettings()) {
            Job job = new Job(((Connection) connection).getName());
            // The first run comes one interval after init and later runs follow every interval;
            // for example, 300 gives runs at 300 s, 600 s and so on.
            job.schedule = scheduler.scheduleAtFixedRate(job, interval, interval, TimeUnit.SECONDS);
            // Jobs are keyed by name in the order the configuration lists the connections; if two
            // connections share a name, only the later job can be looked up or triggered.
            jobs.put(job.connectionKey, job);
        }
    }

    public void destroy() {
        scheduler.shutdownNow();
        jobs.clear();
    }

    public boolean triggerInvalidationJob(String connectionKey, String username) {
        // An unknown key and a job that is already running both return false, so a caller cannot
        // tell the two apart.
        Job job = jobs.get(connectionKey);
        return job != null && job.execute(username);
    }

    public ConnectionUpdateInfo getConnectionUpdateInfo(String connectionKey) {
        // The job itself serves as the statistics view; the result is null for an unknown key.
        return jobs.get(connectionKey);
    }

    public String[] getScheduledConnectionKeys() {
        // Keys come back in the order init scheduled them, because jobs is a LinkedHashMap.
        return jobs.keySet().toArray(new String[0]);
    }

    public List getDeliveryServerConnections() {
        return configurationService.getAllLiveserverConnectionSettings();
    }

    public int invalidateCacheEntriesForConnection(String connectionKey) {
        // An unknown name counts as 0 removed entries. For a known name, the HostData built from
        // host and port must equal the key that NavigationCache.put used for that server.
        Connection connection = configurationService.getConnectionByConnectionName(connectionKey);
        return connection == null ? 0 : NavigationCache.getInstance().invalidate(new HostData(connection.getHost(), connection.getPort()));
    }

    /**
     * The invalidation job of one connection, with the statistics of its runs.
     */
    private class Job implements Runnable, ConnectionUpdateInfo {

        private final String connectionKey;
        /**
         * Keeps runs of the same job from overlapping, for example a manual trigger that arrives
         * while the scheduler is running the job.
         */
        private final AtomicBoolean executing = new AtomicBoolean();
        private ScheduledFuture<?> schedule;
        /**
         * The statistics fields stay null (and the count 0) until the first run finishes; they are
         * written and read under the job's own monitor.
         */
        private Date previousTriggerDate;
        private Long previousExecutionTime;
        private long executionAmount;
        private Integer previousInvalidationEntryAmount;

        Job(String connectionKey) {
            this.connectionKey = connectionKey;
        }

        public void run() {
            try {
                execute("scheduler");
            } catch (RuntimeException e) {
                // a failed run must not end the schedule
                LOG.error("Invalidation of the navigation cache of " + connectionKey + " failed.", e);
            }
        }

        /**
         * @return false when the job is running already
         */
        boolean execute(String username) {
            // Only the caller that flips the flag from false to true runs the job; a concurrent
            // caller gets false at once instead of waiting.
            if (!executing.compareAndSet(false, true)) {
                return false;
            }
            try {
                Date start = new Date();
                // If this throws, the statistics update is skipped, so the previous run's figures
                // stay, and the finally block still clears the flag.
                int removed = invalidateCacheEntriesForConnection(connectionKey);
                synchronized (this) {
                    previousTriggerDate = start;
                    // Elapsed wall-clock milliseconds; for example, a start at 10 000 ms and an
                    // end at 10 250 ms give 250.
                    previousExecutionTime = System.currentTimeMillis() - start.getTime();
                    executionAmount++;
                    previousInvalidationEntryAmount = removed;
                }
                LOG.info("Navigation cache of " + connectionKey + " invalidated by " + username + ": " + removed + " entries.");
                return true;
            } finally {
                executing.set(false);
            }
        }

        public String getConnectionKey() {
            return connectionKey;
        }

        public synchronized Date getPreviousTriggerDate() {
            return previousTriggerDate;
        }

        public Date getNextScheduledTriggerDate() {
            // Adds the scheduler's remaining delay to the current time; a delay of 30 000 ms gives
            // a date 30 s ahead.
            return new Date(System.currentTimeMillis() + schedule.getDelay(TimeUnit.MILLISECONDS));
        }

        public synchronized Long getPreviousExecutionTime() {
            return previousExecutionTime;
        }

        public synchronized Long getExecutionAmount() {
            return executionAmount;
        }

        public synchronized Integer getPreviousInvalidationEntryAmount() {
            return previousInvalidationEntryAmount;
        }

        public boolean isCurrentlyExecuting() {
            // Reads the same flag that execute sets, without taking the monitor.
            return executing.get();
        }
    }
}
