/*
 * Reads the IB and RoCE settings once, when the class loads, and answers later queries from those
 * cached flags.
 */
package org.apache.hadoop.yarn.server.nodemanager.containermanager;

import org.apache.hadoop.conf.Configuration;

public class RdmaUtil {

  private static Configuration conf = new Configuration();
  private static boolean ibEnabled = false;
  private static boolean roceEnabled = false;

  static {
    // hadoop.ib.enabled defaults to true, so IB is off only when it is set false and
    // mapred.ib.enabled is not true.
    ibEnabled = conf.getBoolean("hadoop.ib.enabled", true)
	|| conf.getBoolean("mapred.ib.enabled", false);
    roceEnabled = conf.getBoolean("hadoop.roce.enabled", false);
  }

  // RDMA counts as enabled when IB or RoCE is on.
  public static boolean isRdmaEnabled() {
    return ibEnabled || roceEnabled;
  }

  public static boolean isRoceEnabled() {
    return roceEnabled;
  }

}
