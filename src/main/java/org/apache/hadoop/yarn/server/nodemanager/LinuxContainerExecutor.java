package org.apache.hadoop.yarn.server.nodemanager;

import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.Shell;
import org.apache.hadoop.util.StringUtils;
import org.apache.hadoop.yarn.api.records.ContainerId;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.container.ContainerImpl;
import org.apache.hadoop.yarn.server.nodemanager.util.CgroupsCpusetLCEResourcesHandler;
import org.apache.hadoop.yarn.server.nodemanager.util.CgroupsLCEResourcesHandler;

/**
 * Runs containers through the container-executor, inside the cgroups that the resources handler
 * prepares for each.
 */
public class LinuxContainerExecutor {

  private final String containerExecutorPath;
  private final File localDir;
  private final CgroupsLCEResourcesHandler resourcesHandler;

  public LinuxContainerExecutor(Configuration conf) {
    this(conf, new CgroupsCpusetLCEResourcesHandler());
  }

  @VisibleForTesting
  public LinuxContainerExecutor(Configuration conf, CgroupsLCEResourcesHandler resourcesHandler) {
    this.containerExecutorPath =
        conf.get("yarn.nodemanager.linux-container-executor.path", "container-executor");
    this.localDir = new File(
        StringUtils.split(conf.get("yarn.nodemanager.local-dirs", "/tmp/nm-local-dir"))[0]);
    resourcesHandler.setConf(conf);
    this.resourcesHandler = resourcesHandler;
  }

  /** Prepares the local folder and the cgroup hierarchy. */
  public void init() throws IOException {
    localDir.mkdirs();
    resourcesHandler.init(this);
  }

  /** The folder that holds the containers' output and exit code files. */
  public File getLocalDir() {
    return localDir;
  }

  /** Mounts each "controller=path" of cgroupKVs that is not mounted, with the hierarchy under it. */
  public void mountCgroups(List<String> cgroupKVs, String hierarchy) throws IOException {
    List<String> command = new ArrayList<>(List.of(containerExecutorPath, "--mount-cgroups",
        hierarchy));
    command.addAll(cgroupKVs);
    Shell.execCommand(command.toArray(new String[0]));
  }

  /** Runs the container to its end within its cgroup limits and returns its exit code. */
  public int launchContainer(ContainerImpl container, String command)
      throws IOException, InterruptedException {
    ContainerId containerId = container.getContainerId();
    resourcesHandler.preExecute(containerId, container.getResource());
    try {
      // The cgroups option comes before the container id, which is how a restarted node manager
      // finds the container's cgroup in its command line. Its output goes to a file, not a pipe,
      // so that it outlives a stopped node manager.
      return new ProcessBuilder(containerExecutorPath, container.getUser(),
          resourcesHandler.getResourcesOption(containerId), containerId.toString(),
          exitCodeFile(containerId).getPath(), command)
          .redirectErrorStream(true)
          .redirectOutput(new File(localDir, containerId + ".out"))
          .start().waitFor();
    } finally {
      resourcesHandler.postExecute(containerId);
    }
  }

  /** Takes back a container launched before a restart and waits for its exit code. */
  public int reacquireContainer(ContainerImpl container)
      throws IOException, InterruptedException {
    ContainerId containerId = container.getContainerId();
    resourcesHandler.reacquireContainer(containerId, container.getResource());
    try {
      File exitCodeFile = exitCodeFile(containerId);
      while (!exitCodeFile.exists()) {
        Thread.sleep(1000);
      }
      return Integer.parseInt(
          new String(Files.readAllBytes(exitCodeFile.toPath()), StandardCharsets.UTF_8).trim());
    } finally {
      resourcesHandler.postExecute(containerId);
    }
  }

  private File exitCodeFile(ContainerId containerId) {
    return new File(localDir, containerId + ".exitcode");
  }
}
