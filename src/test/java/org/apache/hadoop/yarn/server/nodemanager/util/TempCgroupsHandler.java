package org.apache.hadoop.yarn.server.nodemanager.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.stream.Collectors;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.yarn.server.nodemanager.LinuxContainerExecutor;
import org.apache.hadoop.yarn.util.ResourceCalculatorPlugin;

/**
 * The cpuset handler on cgroup folders under a temporary root: a mtab of its own, two CPUs, and
 * only the root's containers seen alive.
 */
public class TempCgroupsHandler extends CgroupsCpusetLCEResourcesHandler {

  private final File root;

  public TempCgroupsHandler(File root) throws IOException {
    this.root = root;
    new File(root, "cpu/hadoop-yarn").mkdirs();
    new File(root, "cpuset/hadoop-yarn").mkdirs();
    Files.writeString(new File(root, "mtab").toPath(), "cgroup " + root + "/cpu cgroup rw,cpu 0 0\n"
        + "cgroup " + root + "/cpuset cgroup rw,cpuset 0 0\n");
  }

  /** Settings for containers run by the container-executor stand-in under the root. */
  public static Configuration configuration(File root) {
    Configuration conf = new Configuration();
    conf.set("yarn.nodemanager.linux-container-executor.path", "stubs/bin/container-executor");
    conf.set("yarn.nodemanager.local-dirs", root + "/local");
    return conf;
  }

  @Override
  protected String getMtabFileName() {
    return root + "/mtab";
  }

  @Override
  protected String grepCgroupProcess() throws IOException {
    return super.grepCgroupProcess().lines().filter(line -> line.contains(root.getPath()))
        .collect(Collectors.joining(System.lineSeparator()));
  }

  @Override
  public void init(LinuxContainerExecutor lce) throws IOException {
    init(lce, new ResourceCalculatorPlugin() {
      @Override
      public int getNumProcessors() {
        return 2;
      }
    });
  }
}
