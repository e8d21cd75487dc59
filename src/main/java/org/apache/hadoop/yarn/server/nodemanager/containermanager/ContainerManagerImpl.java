package org.apache.hadoop.yarn.server.nodemanager.containermanager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.yarn.api.records.ContainerId;
import org.apache.hadoop.yarn.api.records.Resource;
import org.apache.hadoop.yarn.server.nodemanager.LinuxContainerExecutor;
import org.apache.hadoop.yarn.server.nodemanager.blacklist.NodeBlacklistPolicy;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.container.ContainerImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts each requested container on the executor in a thread of its own and hands it to the
 * blacklist policy when it ends. With recovery enabled, each running container has a record
 * ("user vcores", named by its id) that a restarted node manager reacquires it from.
 */
public class ContainerManagerImpl {

  private static final Logger LOG = LoggerFactory.getLogger(ContainerManagerImpl.class);

  private final LinuxContainerExecutor exec;
  private final NodeBlacklistPolicy blacklistPolicy;
  private final File recoveryDir;

  /** The policy is null when blacklisting is off. */
  public ContainerManagerImpl(Configuration conf, LinuxContainerExecutor exec,
      NodeBlacklistPolicy blacklistPolicy) {
    this.exec = exec;
    this.blacklistPolicy = blacklistPolicy;
    this.recoveryDir = conf.getBoolean("yarn.nodemanager.recovery.enabled", false)
        ? new File(exec.getLocalDir(), "recovery") : null;
  }

  /** Reacquires the recorded containers, when recovery is enabled. */
  public void recover() throws IOException {
    if (recoveryDir == null) {
      return;
    }
    recoveryDir.mkdirs();
    for (File record : recoveryDir.listFiles()) {
      String[] fields =
          new String(Files.readAllBytes(record.toPath()), StandardCharsets.UTF_8).split(" ");
      ContainerImpl container = new ContainerImpl(ContainerId.fromString(record.getName()),
          fields[0], Resource.newInstance(Integer.parseInt(fields[1])));
      LOG.info("Reacquiring container " + record.getName() + " of user " + fields[0]);
      run(container, () -> exec.reacquireContainer(container));
    }
  }

  /** Launches the container and returns the thread that runs it. */
  public Thread startContainer(ContainerId containerId, String user, Resource resource,
      String command) throws IOException {
    ContainerImpl container = new ContainerImpl(containerId, user, resource);
    if (recoveryDir != null) {
      Files.write(new File(recoveryDir, containerId.toString()).toPath(),
          (user + " " + resource.getVirtualCores()).getBytes(StandardCharsets.UTF_8));
    }
    LOG.info("Starting container " + containerId + " of user " + user + ": " + command);
    return run(container, () -> exec.launchContainer(container, command));
  }

  private Thread run(ContainerImpl container, Callable<Integer> execution) {
    ContainerId containerId = container.getContainerId();
    Thread thread = new Thread(() -> {
      try {
        container.setExitStatus(execution.call());
      } catch (Exception e) {
        LOG.error("Container " + containerId + " failed", e);
        container.setExitStatus(-1);
      }
      LOG.info("Container " + containerId + " exited with "
          + container.getNMContainerStatus().getContainerExitStatus());
      if (recoveryDir != null) {
        new File(recoveryDir, containerId.toString()).delete();
      }
      if (blacklistPolicy != null) {
        blacklistPolicy.addContainer(container);
      }
    }, containerId.toString());
    thread.start();
    return thread;
  }
}
