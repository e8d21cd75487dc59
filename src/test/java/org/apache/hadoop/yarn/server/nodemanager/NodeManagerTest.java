/*
 * Runs the node manager end to end against a temporary cgroup tree. Containers run through the
 * executor, blacklist changes flow through heartbeat to a recording ResourceTracker, and the web
 * server is queried over HTTP. Both blacklist tests set the monitor and expire intervals to one
 * second, so a short run of heartbeats can show both the addition and its lift.
 */
package org.apache.hadoop.yarn.server.nodemanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.yarn.api.records.ContainerId;
import org.apache.hadoop.yarn.api.records.Resource;
import org.apache.hadoop.yarn.server.api.ResourceTracker;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.ContainerManagerImpl;
import org.apache.hadoop.yarn.server.nodemanager.util.TempCgroupsHandler;
import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NodeManagerTest {

  @TempDir
  File root;

  /** What the resource manager received, one "+user" or "-user" per change. */
  private final List<String> reports = new ArrayList<>();
  /**
   * The tracker turns each heartbeat's lists into "+user" and "-user" entries. An empty heartbeat
   * adds nothing, so the asserted list shows each change as often as it was reported.
   */
  private final NodeManager nodeManager = new NodeManager(new ResourceTracker() {
    @Override
    public void nodeHeartbeat(List<String> additions, List<String> removals) {
      additions.forEach(user -> reports.add("+" + user));
      removals.forEach(user -> reports.add("-" + user));
    }
  });
  /**
   * Container ids keep counting across calls to run, so no two containers in a test share an id or
   * a recovery record.
   */
  private int nextId;

  private ContainerManagerImpl startContainers(String level) throws IOException {
    Configuration conf = TempCgroupsHandler.configuration(root);
    // level is "global-level" or "user-level"; NodeBlacklistPolicy.create checks the global flag
    // first.
    conf.set("yarn.nodemanager." + level + ".blacklisting.enabled", "true");
    conf.set("yarn.nodemanager.blacklisting.monitor-interval-secs", "1");
    conf.set("yarn.nodemanager.blacklisting.expire-interval-secs", "1");
    return nodeManager.startContainers(conf,
        new LinuxContainerExecutor(conf, new TempCgroupsHandler(root)));
  }

  private void run(ContainerManagerImpl containers, String user, int count, String command)
      throws Exception {
    List<Thread> runs = new ArrayList<>();
    for (int i = 0; i < count; i++) {
      runs.add(containers.startContainer(ContainerId.fromString(
          "container_1_0001_01_" + nextId++), user, Resource.newInstance(1), command));
    }
    for (Thread run : runs) {
      // Joining every run thread means each container has exited and reached the blacklist policy
      // before the heartbeats start.
      run.join();
    }
  }

  /** Two heartbeats now, then one once the blacklist has expired. */
  private void heartbeats() throws InterruptedException {
    nodeManager.heartbeat();
    // The second immediate heartbeat checks that an addition is reported once, not on every
    // heartbeat.
    nodeManager.heartbeat();
    // 1100 ms is just past the one-second expire interval set in startContainers.
    Thread.sleep(1100);
    nodeManager.heartbeat();
  }

  @Test
  void globalBlacklistReachesTheResourceManagerOnceAndIsLifted() throws Exception {
    ContainerManagerImpl containers = startContainers("global-level");
    run(containers, "alice", 10, "exit 1");
    run(containers, "bob", 4, "true");
    heartbeats();
    // 10 failures out of 14 containers, about 71%, blacklist every user as "*".
    assertEquals(List.of("+*", "-*"), reports);
  }

  @Test
  void userBlacklistReachesTheResourceManagerForTheFailingUserOnly() throws Exception {
    ContainerManagerImpl containers = startContainers("user-level");
    run(containers, "alice", 5, "exit 1");
    run(containers, "bob", 5, "true");
    heartbeats();
    // alice fails 5 of 5 and bob none, so only alice is added and later lifted.
    assertEquals(List.of("+alice", "-alice"), reports);
  }

  private static String get(String url) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    // Any code other than 200 is returned as text, so a 404 can be compared as "404".
    if (connection.getResponseCode() != 200) {
      return String.valueOf(connection.getResponseCode());
    }
    return new String(connection.getInputStream().readAllBytes());
  }

  @Test
  void servesTheTwoPages() throws Exception {
    Server server = NodeManager.startWebServer(new InetSocketAddress("127.0.0.1", 0));
    try {
      String base = server.getURI().toString();
      assertTrue(get(base + "node/warn").matches(
          "(?s).*<title>Warning</title>.*<body><div><p>This page is for admins only.</p>.*"));
      assertTrue(get(base + "node/rmunavailable").matches("(?s).*<title>Warning</title>.*"
          + "<p>ResourceManager Service is unavailable temporally, pls retry later..</p>.*"));
      assertEquals("404", get(base + "node/other"));
    } finally {
      server.stop();
    }
  }

  @Test
  void fatalExceptionCarriesItsMessage() {
    // Checks only that the message given to NodeManagerFatalException comes back from getMessage.
    assertEquals("disk gone", new NodeManagerFatalException("disk gone").getMessage());
  }
}
