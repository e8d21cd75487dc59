package org.apache.hadoop.yarn.server.nodemanager.util;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.yarn.util.ResourceCalculatorPlugin;

public class NodeManagerHardwareUtils {

  /**
   * The physical CPUs that containers may use: the processors times
   * yarn.nodemanager.resource.percentage-physical-cpu-limit (default 100) / 100.
   */
  public static float getContainersCPUs(ResourceCalculatorPlugin plugin, Configuration conf) {
    return plugin.getNumProcessors()
        * conf.getInt("yarn.nodemanager.resource.percentage-physical-cpu-limit", 100) / 100.0f;
  }
}
