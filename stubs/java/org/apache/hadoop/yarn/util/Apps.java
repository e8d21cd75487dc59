// Stand-in for YARN's Apps: which container exit statuses count towards node blacklisting.
package org.apache.hadoop.yarn.util;

import org.apache.hadoop.yarn.api.records.ContainerExitStatus;

public class Apps {

  /** Success and the framework's own stops do not count; any other status does. */
  public static boolean shouldCountTowardsNodeBlacklisting(int exitStatus) {
    switch (exitStatus) {
      case ContainerExitStatus.SUCCESS:
      case ContainerExitStatus.ABORTED:
      case ContainerExitStatus.PREEMPTED:
      case ContainerExitStatus.KILLED_BY_APPMASTER:
      case ContainerExitStatus.KILLED_BY_RESOURCEMANAGER:
      case ContainerExitStatus.KILLED_AFTER_APP_COMPLETION:
        return false;
      default:
        return true;
    }
  }
}
