package org.apache.hadoop.yarn.server.nodemanager.blacklist;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.thirdparty.com.google.common.cache.Cache;
import org.apache.hadoop.thirdparty.com.google.common.cache.CacheBuilder;
import org.apache.hadoop.thirdparty.com.google.common.cache.RemovalListener;
import org.apache.hadoop.thirdparty.com.google.common.cache.RemovalNotification;
import org.apache.hadoop.yarn.api.records.ContainerId;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.container.Container;
import org.apache.hadoop.yarn.util.Apps;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Feature to blacklist users at a nodemanager level. Enabling this will enforce a local
 * blacklist for every nodemanager. The condition to blacklist a user will be based on whether
 * the % of containers that the user has had whose exit status counts towards node
 * blacklisting in a configurable time period reaches a configurable threshold.
 * <p>
 * Blacklisted users will be unblacklisted after a configurable expiry time.
 */
public class UserLevelBlacklistPolicy implements NodeBlacklistPolicy {

  private static final Logger LOG = LoggerFactory.getLogger(UserLevelBlacklistPolicy.class);

  /**
   * Holds one entry per container added within the last monitor interval. Its removal listener
   * keeps userMetricsMap in step with these entries.
   */
  private Cache<ContainerId, ContainerInfo> userCache;
  private Cache<String, Boolean> blackListedUsers;
  private int interval;
  private int minimumContainersFailed;
  private int blacklistExpiryInterval;
  private int failureThreshold;
  /**
   * Per-user running counts of the containers in userCache. A user's entry is dropped once its
   * count returns to zero.
   */
  private Map<String, UserBlacklistMetrics> userMetricsMap = new ConcurrentHashMap<>();
  private List<String> blacklistUserRemoved =
      Collections.synchronizedList(new ArrayList<>());

  UserLevelBlacklistPolicy(Configuration conf) {
    blacklistExpiryInterval = conf.getInt("yarn.nodemanager.blacklisting.expire-interval-secs",
        600);
    if (blacklistExpiryInterval <= 0) {
      throw new IllegalArgumentException("Non-positive Blacklist Expiry Interval.");
    }
    minimumContainersFailed =
        conf.getInt("yarn.nodemanager.user-level.blacklisting.minimum-containers-failed",
            5);
    if (minimumContainersFailed <= 0) {
      throw new IllegalArgumentException(
          "Illegal value for yarn.nodemanager.user-level.blacklisting.minimum-containers-failed. Value cannot be less than or equal to 0.");
    }
    failureThreshold =
        conf.getInt("yarn.nodemanager.user-level.blacklisting-threshold-percentage",
            70);
    // An out-of-range percentage falls back to 70 instead of failing, unlike the other settings.
    if (failureThreshold <= 0 || failureThreshold > 100) {
      failureThreshold = 70;
    }
    interval = conf.getInt("yarn.nodemanager.blacklisting.monitor-interval-secs",
        600);
    if (interval <= 0) {
      throw new IllegalArgumentException("Non-positive Blacklist monitor interval");
    }
    buildCache();
  }

  /**
   * Add the container to the guava caches to be retrieved later based on a custom policy.
   *
   * @param container the container to track
   */
  @Override
  public synchronized void addContainer(Container container) {
    int containerExitCode = container.getNMContainerStatus().getContainerExitStatus();
    // The user is stored with the exit code so the removal listener can find the right metrics
    // after the container is gone.
    ContainerInfo containerInfo =
        new ContainerInfo(container.getUser(), containerExitCode);
    // Replacing an existing id fires the removal listener for the old entry, which undoes its
    // counts, and may drop the user's metrics, before the new ones are added below. The metrics
    // are therefore taken after the put.
    userCache.put(container.getContainerId(), containerInfo);
    UserBlacklistMetrics metrics = getUserMetrics(container.getUser());
    if (isContainerFailed(containerExitCode)) {
      metrics.incrementFailures();
      if (LOG.isDebugEnabled()) {
        LOG.debug("Added Failed Container with Id "
            + container.getContainerId() + " user: " + container.getUser());
      }
    }
    metrics.incrementTotalCount();
  }

  /**
   * Build Guava cache for blacklisting and to track containers.
   * Also registers a listener to update metrics.
   */
  private void buildCache() {
    userCache = CacheBuilder.newBuilder()
        .expireAfterWrite(interval, TimeUnit.SECONDS)
        .removalListener(new RemovalListener<ContainerId, ContainerInfo>() {
          @Override
          public void onRemoval(
              RemovalNotification<ContainerId, ContainerInfo> notification) {
            // Under the policy's lock, as in addContainer, so no container is counted in metrics
            // that are dropped from the map here.
            synchronized (UserLevelBlacklistPolicy.this) {
              UserBlacklistMetrics metrics =
                  getUserMetrics(notification.getValue().getUser());
              if (isContainerFailed(notification.getValue().getExitCode())) {
                metrics.decrementFailures();
                LOG.debug("Removed Failed Container with Id " + notification.getKey()
                    + " user: " + notification.getValue().getUser());
              }
              metrics.decrementTotalCount();
              // Dropping idle users bounds the map by users with containers in the current
              // interval. A later container recreates the entry starting from zero.
              if (metrics.getTotalCount() == 0) {
                userMetricsMap.remove(notification.getValue().getUser());
              }
            }
          }
        })
        .build();

    blackListedUsers = CacheBuilder.newBuilder()
        .expireAfterWrite(blacklistExpiryInterval, TimeUnit.SECONDS)
        .removalListener(new RemovalListener<String, Boolean>() {
          @Override
          public void onRemoval(
              RemovalNotification<String, Boolean> notification) {
            synchronized (blacklistUserRemoved) {
              // The removal carries the user name, so only that user is lifted from the blacklist.
              blacklistUserRemoved.add(notification.getKey());
            }
          }
        })
        .build();
  }

  /**
   * Check whether the container exit code would count towards Node Blacklisting.
   *
   * @param containerExitCode exit code of the container
   * @return whether the container failed and its exit code would count towards Node Blacklisting.
   */
  private boolean isContainerFailed(int containerExitCode) {
    return Apps.shouldCountTowardsNodeBlacklisting(containerExitCode);
  }

  /**
   * Retrieve the metrics for a particular user.
   *
   * @param user the user name
   * @return BlacklistMetrics for that user.
   */
  private UserBlacklistMetrics getUserMetrics(String user) {
    // putIfAbsent keeps an existing entry, so concurrent callers share one metrics object and get
    // returns whichever was stored first.
    userMetricsMap.putIfAbsent(user, new UserBlacklistMetrics(user));
    return userMetricsMap.get(user);
  }

  /**
   * Cache has to be cleaned up explicitly on cleanups for expiration to take effect. Must be
   * called periodically to cleanup expired entries.
   */
  @Override
  public void periodicExpire() {
    userCache.cleanUp();
    blackListedUsers.cleanUp();
  }

  /**
   * Returns list of users who should be added to the blacklist.
   * @return list of users who should be added to the blacklist
   */
  @Override
  public List<String> getBlacklistUserAdditions() {
    List<String> blacklistUserAdditions = new ArrayList<>();
    userMetricsMap.values().forEach(userMetrics -> {
      // Users already in blackListedUsers are skipped, so each user is reported once per blacklist
      // period.
      if (isBlacklistingThresholdReached(userMetrics)
          && null == blackListedUsers.getIfPresent(userMetrics.getUser())) {
        blackListedUsers.put(userMetrics.getUser(), true);
        blacklistUserAdditions.add(userMetrics.getUser());
      }
    });
    return blacklistUserAdditions;
  }

  /**
   * Based on metrics for a user, whether the user has reached the blacklisting threshold.
   *
   * @param userMetrics for a particular user.
   * @return whether user has reached the blacklisting threshold.
   */
  private boolean isBlacklistingThresholdReached(UserBlacklistMetrics userMetrics) {
    // This needs both an absolute floor and a ratio. With the defaults, 5 failed out of 7 is
    // 0.714, which is at least 0.70 and blacklists; 5 out of 8 is 0.625 and does not.
    return userMetrics.getTotalFailures() >= minimumContainersFailed
        && ((float)userMetrics.getTotalFailures() / userMetrics.getTotalCount())
            >= (failureThreshold / 100.0f);
  }

  /**
   * Returns list of blacklisted users to be removed based on expiry.
   * @return list of blacklisted users to be removed
   */
  @Override
  public List<String> getBlacklistUserRemovals() {
    List<String> blacklistRemovals = new ArrayList<>();
    // Copy and clear under the same lock the removal listener uses, so each queued removal is
    // returned by exactly one call.
    synchronized (blacklistUserRemoved) {
      blacklistRemovals.addAll(blacklistUserRemoved);
      blacklistUserRemoved.clear();
    }
    return blacklistRemovals;
  }

  /**
   * Retrieves list of users who have failures > 0.
   *
   * @return list of users who have failures > 0.
   */
  public List<String> getActiveUsers() {
    List<String> activeUsers = new ArrayList<>();
    userMetricsMap.values().forEach(metrics -> {
      // Users whose containers in the current interval all counted as successes are left out.
      if (metrics.getTotalFailures() > 0) {
        activeUsers.add(metrics.getUser());
      }
    });
    return activeUsers;
  }

  /**
   * ContainerInfo stores info per container to be used by the cache.
   */
  public class ContainerInfo {

    private String user;
    private int exitCode;

    ContainerInfo(String user, int exitCode) {
      this.user = user;
      this.exitCode = exitCode;
    }

    public String getUser() {
      return user;
    }

    public int getExitCode() {
      return exitCode;
    }
  }

  /**
   * UserBlacklistMetrics are used to track user info for various metrics for blacklisting.
   */
  public class UserBlacklistMetrics {
    /**
     * The counters are atomic so concurrent increments from addContainer and decrements from the
     * removal listener are not lost.
     */
    private String user;
    private AtomicInteger totalCount = new AtomicInteger(0);
    private AtomicInteger totalFailures = new AtomicInteger(0);

    public UserBlacklistMetrics(String user) {
      this.user = user;
    }

    public void incrementFailures() {
      totalFailures.incrementAndGet();
    }

    public void incrementTotalCount() {
      totalCount.incrementAndGet();
    }

    public void decrementFailures() {
      totalFailures.decrementAndGet();
    }

    public void decrementTotalCount() {
      totalCount.decrementAndGet();
    }

    public String getUser() {
      return user;
    }

    public int getTotalFailures() {
      return totalFailures.get();
    }

    public int getTotalCount() {
      return totalCount.get();
    }
  }
}
