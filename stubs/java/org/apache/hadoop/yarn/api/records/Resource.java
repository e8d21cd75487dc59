// Stand-in for YARN's Resource: the virtual cores of a container.
package org.apache.hadoop.yarn.api.records;

public final class Resource {

  private final int virtualCores;

  private Resource(int virtualCores) {
    this.virtualCores = virtualCores;
  }

  public static Resource newInstance(int virtualCores) {
    return new Resource(virtualCores);
  }

  public int getVirtualCores() {
    return virtualCores;
  }
}
