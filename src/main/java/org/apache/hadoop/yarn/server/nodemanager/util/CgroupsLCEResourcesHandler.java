package org.apache.hadoop.yarn.server.nodemanager.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.yarn.api.records.ContainerId;
import org.apache.hadoop.yarn.api.records.Resource;
import org.apache.hadoop.yarn.server.nodemanager.LinuxContainerExecutor;
import org.apache.hadoop.yarn.util.ResourceCalculatorPlugin;

/**
 * Base of the cgroups resources handlers: the settings, the controllers' mount paths and the file
 * work on cgroup folders. What is done around a container's launch is the subclass's.
 */
public abstract class CgroupsLCEResourcesHandler {

  protected Configuration conf;
  protected String cgroupPrefix;
  protected boolean cgroupMount;
  protected String cgroupMountPath;
  /** Mount path of each controller in use, such as "cpu" to "/sys/fs/cgroup/cpu". */
  protected final Map<String, String> controllerPaths = new HashMap<>();

  public void setConf(Configuration conf) {
    this.conf = conf;
  }

  abstract void initConfig() throws IOException;

  public abstract void init(LinuxContainerExecutor lce) throws IOException;

  abstract void init(LinuxContainerExecutor lce, ResourceCalculatorPlugin plugin)
      throws IOException;

  public abstract void preExecute(ContainerId containerId, Resource containerResource)
      throws IOException;

  public abstract void postExecute(ContainerId containerId);

  public abstract String getResourcesOption(ContainerId containerId);

  public abstract void reacquireContainer(ContainerId containerId, Resource resource)
      throws IOException;

  protected abstract String getMtabFileName();

  abstract Map<String, String> getControllerPaths();

  protected abstract String pathForCgroup(String controller, String groupName);

  abstract boolean deleteFile(File cgf);

  /** Writes value to the group's "controller.param" file, such as cpu.shares. */
  public void updateCgroup(String controller, String groupName, String param, String value)
      throws IOException {
    String path = pathForCgroup(controller, groupName) + "/" + controller + "." + param;
    Files.write(Paths.get(path), value.getBytes(StandardCharsets.UTF_8));
  }

  boolean deleteCgroup(String cgroupPath) {
    return deleteFile(new File(cgroupPath));
  }

  /**
   * Reads the cgroup mounts of the mtab file: mount path to its options, such as
   * "/sys/fs/cgroup/cpu" to [rw, relatime, cpu].
   */
  Map<String, List<String>> parseMtab() throws IOException {
    Map<String, List<String>> mounts = new HashMap<>();
    for (String line : Files.readAllLines(Paths.get(getMtabFileName()))) {
      String[] fields = line.split("\\s+");
      if (fields.length > 3 && fields[2].equals("cgroup")) {
        mounts.put(fields[1], Arrays.asList(fields[3].split(",")));
      }
    }
    return mounts;
  }

  /** The mount path of the controller, or null when it is not mounted. */
  String findControllerInMtab(String controller, Map<String, List<String>> mounts) {
    for (Map.Entry<String, List<String>> mount : mounts.entrySet()) {
      if (mount.getValue().contains(controller)) {
        return mount.getKey();
      }
    }
    return null;
  }
}
