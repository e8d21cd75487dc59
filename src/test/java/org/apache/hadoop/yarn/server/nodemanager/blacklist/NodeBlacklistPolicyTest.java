/*
 * Drives NodeBlacklistPolicy.create and the policies it returns without running any containers.
 * Each added container carries a chosen exit status, and the assertions read the additions, the
 * active users and the checks on settings.
 */
package org.apache.hadoop.yarn.server.nodemanager.blacklist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.yarn.api.records.ContainerId;
import org.apache.hadoop.yarn.api.records.Resource;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.container.ContainerImpl;
import org.junit.jupiter.api.Test;

class NodeBlacklistPolicyTest {

  /**
   * Used by the counted add, so its ids differ within a test; the named add can repeat an id, as
   * the replacement test does.
   */
  private int nextId;

  private static NodeBlacklistPolicy create(String level, String... settings) {
    Configuration conf = new Configuration();
    conf.set("yarn.nodemanager." + level + ".blacklisting.enabled", "true");
    // settings come as name, value pairs read two at a time.
    for (int i = 0; i < settings.length; i += 2) {
      conf.set(settings[i], settings[i + 1]);
    }
    return NodeBlacklistPolicy.create(conf);
  }

  private void add(NodeBlacklistPolicy policy, String user, int count, int exitStatus) {
    for (int i = 0; i < count; i++) {
      add(policy, user, "container_1_0001_01_" + nextId++, exitStatus);
    }
  }

  private static void add(NodeBlacklistPolicy policy, String user, String id, int exitStatus) {
    ContainerImpl container =
        new ContainerImpl(ContainerId.fromString(id), user, Resource.newInstance(1));
    container.setExitStatus(exitStatus);
    policy.addContainer(container);
  }

  @Test
  void globalLevelNeedsTenFailedAndSeventyPercent() {
    NodeBlacklistPolicy policy = create("global-level");
    // 10 failures and 4 successes make 10 of 14 failed, about 71%, so "*" is added. The second
    // read is empty because an addition is reported once.
    add(policy, "alice", 10, 1);
    add(policy, "bob", 4, 0);
    assertEquals(List.of("*"), policy.getBlacklistUserAdditions());
    assertEquals(List.of(), policy.getBlacklistUserAdditions());

    policy = create("global-level");
    add(policy, "alice", 10, 1);
    // One more success makes it 10 of 15, about 67%, which is expected to add no one.
    add(policy, "bob", 5, 0);
    assertEquals(List.of(), policy.getBlacklistUserAdditions());
  }

  @Test
  void userLevelNeedsFiveFailedAndSeventyPercentOfTheUsersContainers() {
    NodeBlacklistPolicy policy = create("user-level");
    // alice fails 5 of 7 (about 71%) and bob 5 of 8 (62.5%), so only alice is expected to be
    // added, yet both count as active users.
    add(policy, "alice", 5, 1);
    add(policy, "alice", 2, 0);
    add(policy, "bob", 5, 1);
    add(policy, "bob", 3, 0);
    assertEquals(List.of("alice"), policy.getBlacklistUserAdditions());
    assertEquals(List.of("alice", "bob"), ((UserLevelBlacklistPolicy) policy).getActiveUsers()
        .stream().sorted().toList());
  }

  @Test
  void replacingTheOnlyContainerOfAUserKeepsItsCounts() {
    UserLevelBlacklistPolicy policy = (UserLevelBlacklistPolicy) create("user-level");
    add(policy, "alice", "container_1_0001_01_000001", 1);
    // The same container id added twice is expected to leave alice once among the active users.
    add(policy, "alice", "container_1_0001_01_000001", 1);
    assertEquals(List.of("alice"), policy.getActiveUsers());
  }

  @Test
  void settingsAreChecked() {
    // With neither level enabled, create returns null.
    assertNull(NodeBlacklistPolicy.create(new Configuration()));
    assertEquals("Non-positive Blacklist monitor interval", assertThrows(
        IllegalArgumentException.class, () -> create("global-level",
            "yarn.nodemanager.blacklisting.monitor-interval-secs", "0")).getMessage());
    assertThrows(IllegalArgumentException.class, () -> create("user-level",
        "yarn.nodemanager.user-level.blacklisting.minimum-containers-failed", "0"));

    // A 150 percent threshold is still expected to blacklist at 10 of 14 failed, the same result
    // as with the default.
    NodeBlacklistPolicy policy = create("global-level",
        "yarn.nodemanager.global-level.blacklisting-threshold-percentage", "150");
    add(policy, "alice", 10, 1);
    add(policy, "bob", 4, 0);
    assertEquals(List.of("*"), policy.getBlacklistUserAdditions());
  }
}
