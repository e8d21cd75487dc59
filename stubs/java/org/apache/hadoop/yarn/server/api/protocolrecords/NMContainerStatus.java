// Stand-in for YARN's NMContainerStatus: the exit status of a container.
package org.apache.hadoop.yarn.server.api.protocolrecords;

public final class NMContainerStatus {

  private final int containerExitStatus;

  private NMContainerStatus(int containerExitStatus) {
    this.containerExitStatus = containerExitStatus;
  }

  public static NMContainerStatus newInstance(int containerExitStatus) {
    return new NMContainerStatus(containerExitStatus);
  }

  public int getContainerExitStatus() {
    return containerExitStatus;
  }
}
