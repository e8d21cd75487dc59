/*
 * The view of a container that the blacklist policy receives: its id, its user and a status record
 * carrying its exit status.
 */
package org.apache.hadoop.yarn.server.nodemanager.containermanager.container;

import org.apache.hadoop.yarn.api.records.ContainerId;
import org.apache.hadoop.yarn.server.api.protocolrecords.NMContainerStatus;

/**
 * A container on this node.
 */
public interface Container {

  ContainerId getContainerId();

  String getUser();

  NMContainerStatus getNMContainerStatus();
}
