/*
 * Holds one container's id, user and resource, all fixed at construction, plus the exit status
 * that its run thread sets. getNMContainerStatus wraps the current status in a new record on each
 * call.
 */
package org.apache.hadoop.yarn.server.nodemanager.containermanager.container;

import org.apache.hadoop.yarn.api.records.ContainerId;
import org.apache.hadoop.yarn.api.records.Resource;
import org.apache.hadoop.yarn.server.api.protocolrecords.NMContainerStatus;

public class ContainerImpl implements Container {

  private final ContainerId containerId;
  private final String user;
  private final Resource resource;
  /**
   * Volatile so that a status set on the container's run thread is seen by readers on other
   * threads. It is 0 until setExitStatus is called.
   */
  private volatile int exitStatus;

  public ContainerImpl(ContainerId containerId, String user, Resource resource) {
    this.containerId = containerId;
    this.user = user;
    this.resource = resource;
  }

  @Override
  public ContainerId getContainerId() {
    return containerId;
  }

  @Override
  public String getUser() {
    return user;
  }

  public Resource getResource() {
    return resource;
  }

  public void setExitStatus(int exitStatus) {
    this.exitStatus = exitStatus;
  }

  @Override
  public NMContainerStatus getNMContainerStatus() {
    return NMContainerStatus.newInstance(exitStatus);
  }
}
