package org.apache.hadoop.yarn.server.nodemanager.blacklist;

import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.container.Container;

/**
 * A policy that blacklists users on this node from the exit statuses of its finished containers.
 */
public interface NodeBlacklistPolicy {

  void addContainer(Container container);

  void periodicExpire();

  List<String> getBlacklistUserAdditions();

  List<String> getBlacklistUserRemovals();

  /**
   * Makes the configured policy: the global level when it is enabled, else the user level when it
   * is enabled, else none (null).
   */
  static NodeBlacklistPolicy create(Configuration conf) {
    if (conf.getBoolean("yarn.nodemanager.global-level.blacklisting.enabled", false)) {
      return new GlobalLevelBlacklistPolicy(conf);
    }
    if (conf.getBoolean("yarn.nodemanager.user-level.blacklisting.enabled", false)) {
      return new UserLevelBlacklistPolicy(conf);
    }
    return null;
  }
}
