// Stand-in for YARN's ResourceCalculatorPlugin: the processors of this machine.
package org.apache.hadoop.yarn.util;

import org.apache.hadoop.conf.Configuration;

public class ResourceCalculatorPlugin {

  /** Only this machine's calculator is served; the node manager asks for no other class. */
  public static ResourceCalculatorPlugin getResourceCalculatorPlugin(
      Class<? extends ResourceCalculatorPlugin> clazz, Configuration conf) {
    return new ResourceCalculatorPlugin();
  }

  public int getNumProcessors() {
    return Runtime.getRuntime().availableProcessors();
  }
}
