/*
 * Runs real short commands through LinuxContainerExecutor with a TempCgroupsHandler rooted in a
 * temporary folder, then reads the cgroup files to check each mode. Pool mode gives cpu shares per
 * vcore and strict mode gives each container its own CPUs. A container that cannot fit is refused,
 * a restarted node manager reacquires a running container, and an unwritable hierarchy stops init.
 * Containers run on their own threads, so the tests poll with await before reading state and join
 * the run threads before checking what was freed.
 */
package org.apache.hadoop.yarn.server.nodemanager.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.function.Supplier;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.yarn.api.records.ContainerId;
import org.apache.hadoop.yarn.api.records.Resource;
import org.apache.hadoop.yarn.server.api.ResourceTracker;
import org.apache.hadoop.yarn.server.nodemanager.LinuxContainerExecutor;
import org.apache.hadoop.yarn.server.nodemanager.NodeManager;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.ContainerManagerImpl;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.container.ContainerImpl;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ContainerCgroupsTest {

  private static final ContainerId FIRST = ContainerId.fromString("container_1_0001_01_000001");
  private static final ContainerId SECOND = ContainerId.fromString("container_1_0001_01_000002");

  @TempDir
  File root;

  /**
   * strict chooses between pool mode (false) and the cpuset strict mode (true).
   */
  private Configuration conf(boolean strict) {
    Configuration conf = TempCgroupsHandler.configuration(root);
    conf.set("yarn.nodemanager.linux-container-executor.cgroups.cpuset.strict.enabled",
        String.valueOf(strict));
    return conf;
  }

  private ContainerManagerImpl start(Configuration conf, LinuxContainerExecutor exec)
      throws IOException {
    return new NodeManager(new ResourceTracker()).startContainers(conf, exec);
  }

  /**
   * Polls up to 200 times, 25 ms apart (about 5 s), until the value is non-null and not
   * Boolean.FALSE. A Boolean supplier therefore waits for true, and any other supplier waits for
   * any value.
   */
  private static <T> T await(Supplier<T> value) throws InterruptedException {
    for (int i = 0; i < 200; i++) {
      T result = value.get();
      if (result != null && !Boolean.FALSE.equals(result)) {
        return result;
      }
      Thread.sleep(25);
    }
    throw new AssertionError("timed out");
  }

  /** The pid in the folder's tasks file once the container-executor has joined it. */
  private long awaitTask(String controller, String folder) throws InterruptedException {
    // A non-empty tasks file is taken as holding the joined pid; an empty or missing file keeps
    // the poll going.
    File tasks = new File(root, controller + "/hadoop-yarn/" + folder + "/tasks");
    return Long.parseLong(await(() -> tasks.length() > 0 ? read(tasks) : null));
  }

  private static String read(File file) {
    try {
      return Files.readString(file.toPath()).trim();
    } catch (IOException e) {
      throw new AssertionError(e);
    }
  }

  @Test
  void poolModeGivesSharesPerVcoreAndTakesTheFolderBack() throws Exception {
    TempCgroupsHandler handler = new TempCgroupsHandler(root);
    Configuration conf = conf(false);
    ContainerManagerImpl containers = start(conf, new LinuxContainerExecutor(conf, handler));
    // Pool mode prepares 8 folders at init, and the same 8 are expected back after the container
    // ends.
    assertEquals(8, handler.getCgroupsPool().size());

    Thread run = containers.startContainer(FIRST, "alice", Resource.newInstance(2), "sleep 1");
    String folder = await(() -> handler.getCgroupsPathAssigned().get(FIRST.toString()));
    // The pid in tasks belongs to a live process while sleep 1 runs.
    assertTrue(ProcessHandle.of(awaitTask("cpu", folder)).isPresent());
    // 2 vcores give cpu.shares 2048, that is 1024 per vcore.
    assertEquals("2048", read(new File(root, "cpu/hadoop-yarn/" + folder + "/cpu.shares")));
    run.join();
    // After join, postExecute has returned the container's folder to the pool.
    assertTrue(handler.getCgroupsPool().contains(folder));
    assertEquals(8, handler.getCgroupsPool().size());
  }

  @Test
  void strictModeGivesEachContainerItsCpusAndTakesThemBack() throws Exception {
    TempCgroupsHandler handler = new TempCgroupsHandler(root);
    Configuration conf = conf(true);
    ContainerManagerImpl containers = start(conf, new LinuxContainerExecutor(conf, handler));
    // The hierarchy's cpuset.cpus "0-1" gives two CPUs, and 8 container folders are made up front.
    assertEquals("0-1", read(new File(root, "cpuset/hadoop-yarn/cpuset.cpus")));
    for (int i = 1; i <= 8; i++) {
      assertTrue(new File(root, "cpuset/hadoop-yarn/container_" + i).isDirectory());
    }

    Thread first = containers.startContainer(FIRST, "alice", Resource.newInstance(4), "sleep 2");
    awaitTask("cpuset", "container_1");
    Thread second = containers.startContainer(SECOND, "bob", Resource.newInstance(4), "sleep 2");
    awaitTask("cpuset", "container_2");
    // Two 4-vcore containers are expected to get one CPU each: the first CPU 0, the second CPU 1,
    // with the second on memory node 0.
    assertEquals("0", read(new File(root, "cpuset/hadoop-yarn/container_1/cpuset.cpus")));
    assertEquals("1", read(new File(root, "cpuset/hadoop-yarn/container_2/cpuset.cpus")));
    assertEquals("0", read(new File(root, "cpuset/hadoop-yarn/container_2/cpuset.mems")));
    first.join();
    second.join();
    // Once both end, no container holds a folder and both CPUs are fully free again (1.0 each).
    assertTrue(handler.getContainerCgroupMap().isEmpty());
    assertEquals(Map.of(0, 1.0, 1, 1.0), handler.getFreeCpus());
  }

  @Test
  void strictModeRefusesWhatCannotFitAndFreesItsFolder() throws Exception {
    TempCgroupsHandler handler = new TempCgroupsHandler(root);
    Configuration conf = conf(true);
    LinuxContainerExecutor exec = new LinuxContainerExecutor(conf, handler);
    // An 8-vcore container is expected to take both CPUs.
    Thread all = start(conf, exec)
        .startContainer(FIRST, "alice", Resource.newInstance(8), "sleep 2");
    awaitTask("cpuset", "container_1");

    // launchContainer is called directly, so the IOException from preExecute reaches the test.
    // preExecute runs before launchContainer's try, so postExecute does not run for this refusal.
    IOException refused = assertThrows(IOException.class, () -> exec.launchContainer(
        new ContainerImpl(SECOND, "bob", Resource.newInstance(1)), "true"));
    assertEquals("Cannot find enough CPU for enforcement.", refused.getMessage());
    assertEquals(Map.of(FIRST.toString(), "container_1"), handler.getContainerCgroupMap());
    // Only the first container's folder stays in use, so the refused launch holds no folder.
    assertEquals(1, handler.getUsedCgroupFolders().cardinality());
    all.join();
  }

  @Test
  void restartReacquiresTheAliveContainerAndClearsItsLimitsWhenItEnds() throws Exception {
    Configuration conf = conf(true);
    conf.set("yarn.nodemanager.recovery.enabled", "true");
    // The first node manager's run thread is never joined. It keeps waiting on sleep 3 while a
    // second handler starts on the same root, as after a restart.
    start(conf, new LinuxContainerExecutor(conf, new TempCgroupsHandler(root)))
        .startContainer(FIRST, "alice", Resource.newInstance(4), "sleep 3");
    awaitTask("cpuset", "container_1");

    TempCgroupsHandler restarted = new TempCgroupsHandler(root);
    // recover finds the record written by the first start and reacquires FIRST on a new thread.
    start(conf, new LinuxContainerExecutor(conf, restarted));
    // The restarted handler maps the running container to its existing folder container_1.
    assertEquals("container_1", restarted.getAliveContainers().get(FIRST.toString()));
    await(() -> restarted.getContainerCgroupMap().containsKey(FIRST.toString()));
    // While the container runs, only CPU 1 is free, because CPU 0 is taken back for it.
    assertEquals(Map.of(1, 1.0), restarted.getFreeCpus());
    await(() -> restarted.getContainerCgroupMap().isEmpty());
    assertEquals(Map.of(0, 1.0, 1, 1.0), restarted.getFreeCpus());
    // The container's run thread deletes its recovery record when it finishes, leaving the
    // recovery folder empty.
    assertEquals(0, new File(root, "local/recovery").list().length);
  }

  @Test
  void startStopsWhenTheHierarchyCannotBeWritten() {
    Configuration conf = conf(false);
    // The /missing hierarchy is expected to make init fail with an IOException saying it cannot
    // write to the cgroup.
    conf.set("yarn.nodemanager.linux-container-executor.cgroups.hierarchy", "/missing");
    IOException e = assertThrows(IOException.class,
        () -> new LinuxContainerExecutor(conf, new TempCgroupsHandler(root)).init());
    assertTrue(e.getMessage().contains("cannot write to cgroup"), e.getMessage());
  }
}
