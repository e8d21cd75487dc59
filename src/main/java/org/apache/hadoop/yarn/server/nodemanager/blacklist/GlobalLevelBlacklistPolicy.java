package org.apache.hadoop.yarn.server.nodemanager.blacklist;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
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
 * Feature to blacklist users at a nodemanager level (regardless of user). Enabling this will
 * enforce a global blacklist for each nodemanager. The condition to blacklist a nodemanager's
 * users will be based on % of containers whose exit status counts towards node blacklisting
 * in a configurable time frame.
 * <p>
 * Blacklisted users will be unblacklisted after a configurable expiry time.
 */
public class GlobalLevelBlacklistPolicy implements NodeBlacklistPolicy {

  private static final Logger LOG = LoggerFactory.getLogger(GlobalLevelBlacklistPolicy.class);

  /**
   * These counters mirror the entries in globalCache. addContainer increments them and the cache's
   * removal listener decrements them, so they only cover containers added within the last monitor
   * interval.
   */
  private AtomicInteger totalFailedContainers = new AtomicInteger(0);
  private AtomicInteger totalLaunchedContainers = new AtomicInteger(0);
  private int blacklistExpiryInterval;
  private Cache<ContainerId, Integer> globalCache;
  private Cache<String, Boolean> blackListedUsers;
  private int interval;
  private int minimumContainersFailed;
  private int failureThreshold;
  private List<String> blacklistUserRemoved =
      Collections.synchronizedList(new ArrayList<>());

  public GlobalLevelBlacklistPolicy(Configuration conf) {
    blacklistExpiryInterval = conf.getInt("yarn.nodemanager.blacklisting.expire-interval-secs",
        600);
    if (blacklistExpiryInterval <= 0) {
      throw new IllegalArgumentException("Non-positive Blacklist Expiry Interval.");
    }
    interval = conf.getInt("yarn.nodemanager.blacklisting.monitor-interval-secs",
        600);
    if (interval <= 0) {
      throw new IllegalArgumentException("Non-positive Blacklist monitor interval");
    }
    minimumContainersFailed =
        conf.getInt("yarn.nodemanager.global-level.blacklisting.minimum-containers-failed",
        10);
    if (minimumContainersFailed <= 0) {
      throw new IllegalArgumentException(
          "Illegal value for yarn.nodemanager.global-level.blacklisting.minimum-containers-failed. Value cannot be less than or equal to 0.");
    }
    failureThreshold =
        conf.getInt("yarn.nodemanager.global-level.blacklisting-threshold-percentage",
        70);
    // An out-of-range percentage falls back to 70 instead of failing, unlike the other settings.
    if (failureThreshold <= 0 || failureThreshold > 100) {
      failureThreshold = 70;
    }
    buildCache();
  }

  @Override
  public void addContainer(Container container) {
    int containerExitCode = container.getNMContainerStatus().getContainerExitStatus();
    // Putting an id that is already cached replaces the old entry and fires the removal listener
    // for it, so the counters stay balanced when a container is added twice.
    globalCache.put(container.getContainerId(), containerExitCode);
    if (isContainerFailed(containerExitCode)) {
      totalFailedContainers.incrementAndGet();
      if (LOG.isDebugEnabled()) {
        LOG.debug("Added Failed Container with Id " + container.getContainerId());
      }
    }
    totalLaunchedContainers.incrementAndGet();
  }

  /**
   * Build Guava cache for blacklisting and to track containers.
   */
  public void buildCache() {
    globalCache = CacheBuilder.newBuilder()
        .expireAfterWrite(interval, TimeUnit.SECONDS)
        .removalListener(new RemovalListener<ContainerId, Integer>() {
          @Override
          public void onRemoval(
              RemovalNotification<ContainerId, Integer> notification) {
            // This fires on expiry, replacement or explicit removal. Expiry is only noticed during
            // cache activity or periodicExpire.
            if (isContainerFailed(notification.getValue())) {
              totalFailedContainers.decrementAndGet();
              LOG.debug("Removed Failed Container with Id {}", notification.getKey());
            }
            totalLaunchedContainers.decrementAndGet();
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
              // Only the wildcard key is ever stored, so any removal lifts the global blacklist.
              blacklistUserRemoved.add("*");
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
   * Cache has to be cleaned up explicitly on cleanups for expiration to take effect. Must be
   * called periodically to cleanup expired entries.
   */
  @Override
  public void periodicExpire() {
    globalCache.cleanUp();
    blackListedUsers.cleanUp();
  }

  /**
   * Returns a wildcard star to represent global blacklist.
   * @return list of user additions
   */
  @Override
  public List<String> getBlacklistUserAdditions() {
    List<String> blacklistAdditions = new ArrayList<>();
    // While the wildcard sits in blackListedUsers no further addition is returned, so it is
    // reported once per blacklist period.
    if (isBlacklistThresholdReached() && null == blackListedUsers.getIfPresent("*")) {
      blackListedUsers.put("*", true);
      blacklistAdditions.add("*");
    }
    return blacklistAdditions;
  }

  /**
   * Based on the total failed containers and total launched containers in the current interval,
   * check whether failure threshold is reached.
   *
   * @return whether failure threshold is reached.
   */
  private boolean isBlacklistThresholdReached() {
    // This needs both an absolute floor and a ratio. With the defaults, 10 failed out of 14
    // launched is 0.714, which is at least 0.70 and blacklists; 10 out of 15 is 0.667 and does
    // not.
    return totalFailedContainers.get() >= minimumContainersFailed
        && ((float) totalFailedContainers.get() / totalLaunchedContainers.get())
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
}
