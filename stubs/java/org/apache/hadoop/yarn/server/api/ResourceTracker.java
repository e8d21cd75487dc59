// Stand-in for the resource manager's end of the node heartbeat: it receives this node's
// blacklist changes and logs one line per change, the lifted ones first.
package org.apache.hadoop.yarn.server.api;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceTracker {

  private static final Logger LOG = LoggerFactory.getLogger(ResourceTracker.class);

  public void nodeHeartbeat(List<String> blacklistAdditions, List<String> blacklistRemovals) {
    blacklistRemovals.forEach(user -> LOG.info("{} lifted from this node's blacklist", user));
    blacklistAdditions.forEach(user -> LOG.info("{} blacklisted on this node", user));
  }
}
