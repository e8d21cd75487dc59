// Stand-in for YARN's ContainerExitStatus: the statuses that node blacklisting leaves out.
package org.apache.hadoop.yarn.api.records;

public class ContainerExitStatus {

  public static final int SUCCESS = 0;
  public static final int ABORTED = -100;
  public static final int PREEMPTED = -102;
  public static final int KILLED_BY_APPMASTER = -105;
  public static final int KILLED_BY_RESOURCEMANAGER = -106;
  public static final int KILLED_AFTER_APP_COMPLETION = -107;
}
