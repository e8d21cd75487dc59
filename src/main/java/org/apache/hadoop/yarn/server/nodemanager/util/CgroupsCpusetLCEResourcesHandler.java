/*
 * Confines containers on a Linux node through cgroups, either by giving each container cpu shares
 * or, in strict mode, by pinning it to a computed set of physical CPUs with the cpuset controller.
 * Init reads the settings and finds the controller mount points in the mount table. It then limits
 * the root cpuset to the top cores reserved for containers and prepares either numbered static
 * cpuset folders (strict) or a blocking pool of reusable cpu folders. preExecute takes a folder
 * and writes its limits, getResourcesOption gives the folder's tasks path to the executor, and
 * postExecute returns the folder and any CPU fractions.
 */
package org.apache.hadoop.yarn.server.nodemanager.util;

import com.google.common.annotations.VisibleForTesting;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.util.Shell;
import org.apache.hadoop.util.StringUtils;
import org.apache.hadoop.yarn.api.records.ContainerId;
import org.apache.hadoop.yarn.api.records.Resource;
import org.apache.hadoop.yarn.server.nodemanager.LinuxContainerExecutor;
import org.apache.hadoop.yarn.util.ResourceCalculatorPlugin;

public class CgroupsCpusetLCEResourcesHandler extends CgroupsLCEResourcesHandler {

  static final Log LOG = LogFactory
      .getLog(CgroupsCpusetLCEResourcesHandler.class);

  /**
   * One whole physical CPU in freeCpus units; the free amount of each core ranges from zero up to
   * this value.
   */
  private static final double FULL_CPU = 1;
  /**
   * Tolerance for floating-point leftovers: a free share below 0.01 of a core counts as used up,
   * and a returned total within 0.01 of a full core snaps back to FULL_CPU.
   */
  private static final double ROUND_OFF_VALUE = 0.01;
  private static final String CONTAINER_PREFIX = "container_";
  /**
   * Matches the static folder names used in strict mode, such as container_3.
   */
  private static final Pattern strictCPUSetContainerIdPattern = Pattern
      .compile("container_\\d+");
  /**
   * Matches a container id, with an optional epoch part such as _e17, anywhere in a process line.
   */
  private static final Pattern containerIdPattern =
      Pattern.compile("container(_e\\d+)?_\\d+_\\d+_\\d+_\\d+");
  /**
   * Captures the text between cgroups= and /tasks, which is the cgroup path a running container
   * was launched into.
   */
  private static final Pattern cgroupRegPattern =
      Pattern.compile("(?<=cgroups=)[\\S\\s]+(?=/tasks)");
  /**
   * Chooses between pinning containers to cpuset folders and weighting them by cpu shares; set by
   * initConfig and read by the setup, cleanup and lookup paths.
   */
  private boolean strictCpuSetMode = false;

  private final String CONTROLLER_CPUSET = "cpuset";
  /**
   * Written to cpuset.mems of the root and the container folders; init replaces it with the node
   * list the OS reports, and it stays 0 when that lookup fails or the OS is not Linux.
   */
  private String cpuSetMems = "0";

  /**
   * Number of highest-numbered cores given to containers; the range runs from totalCoresInOS minus
   * this value up to the last core.
   */
  private int totalCoresToBeUsedByNM;
  private int totalCoresInOS;
  private boolean recoveryEnable = false;
  /**
   * When strict mode is off, setting this skips limiting the root cpuset hierarchy.
   */
  private boolean ignoreCgroup = false;
  /**
   * Non-strict mode only: container id to the pool folder it holds.
   */
  private ConcurrentMap<String, String> cgroupsPathAssigned;
  /**
   * Non-strict mode only: folders free for the next container; take blocks while it is empty.
   */
  private ArrayBlockingQueue<String> cgroupsPool;
  /**
   * These four values size the non-strict pool; nodeVcores also sets the number of strict folders
   * and the cpu ratio.
   */
  private int minAllocateMb;
  private int minAllocateVcores;
  private int nodeMb;
  private int nodeVcores;

  @VisibleForTesting
  Map<String, String> getContainerCgroupMap() {
    return containerCgroupMap;
  }

  @VisibleForTesting
  BitSet getUsedCgroupFolders() {
    return usedCgroupFolders;
  }

  // Map from CPUID to availability.
  private Map<Integer, Double> freeCpus;
  // Map from containerCgroupFolder to cpus assigned
  private Map<String, List<CPUSetAssignment>> assignedCpus;

  /**
   * Vcores per physical core reserved for containers, e.g. 8 vcores over 4 cores gives 2.0, so a
   * 3-vcore container needs 1.5 cores.
   */
  private double cpuRatio;

  /**
   * Guards freeCpus, assignedCpus, usedCgroupFolders and strict-mode changes to
   * containerCgroupMap; assignCgroup and releaseCgroup take it again inside
   * setupLimitForStrictCpuSet and clearStrictCPUSet, which works because Java monitors are
   * reentrant.
   */
  private Object cpuSetLock = new Object();

  /**
   * Bit i set means static folder container_(i+1) is held by a container.
   */
  private BitSet usedCgroupFolders;
  /**
   * Container id to folder name in strict mode; init creates it before the hierarchy cleanup,
   * which records surviving old-style folders into it.
   */
  private Map<String, String> containerCgroupMap;

  /**
   * Reads every setting this handler uses; init calls it first, so the prefix and mount fields are
   * set before any path is built.
   */
  @Override
  @VisibleForTesting
  void initConfig() throws IOException {
    this.cgroupPrefix = conf.get(
        "yarn.nodemanager.linux-container-executor.cgroups.hierarchy", "/hadoop-yarn");
    this.cgroupMount = conf.getBoolean(
        "yarn.nodemanager.linux-container-executor.cgroups.mount", false);

    this.cgroupMountPath =
        conf.get("yarn.nodemanager.linux-container-executor.cgroups.mount-path", null);

    // remove extra /'s at end or start of cgroupPrefix
    if (cgroupPrefix.charAt(0) == '/') {
      // A leading slash is dropped here and a trailing one below, so /hadoop-yarn/ becomes
      // hadoop-yarn and pathForCgroup can join it with single slashes; an empty prefix makes
      // charAt throw.
      cgroupPrefix = cgroupPrefix.substring(1);
    }

    int len = cgroupPrefix.length();
    if (cgroupPrefix.charAt(len - 1) == '/') {
      cgroupPrefix = cgroupPrefix.substring(0, len - 1);
    }

    minAllocateMb = conf.getInt(
            "yarn.scheduler.minimum-allocation-mb",
            1024);
    minAllocateVcores = conf.getInt(
            "yarn.scheduler.minimum-allocation-vcores",
            1);
    nodeMb = conf.getInt(
            "yarn.nodemanager.resource.memory-mb",
            8192);
    nodeVcores = conf.getInt(
            "yarn.nodemanager.resource.cpu-vcores",
            8);

    // With recovery on, non-strict init keeps the folders of still-running containers out of the
    // pool.
    recoveryEnable = conf
            .getBoolean("yarn.nodemanager.recovery.enabled", false);

    ignoreCgroup = conf.getBoolean(
        "yarn.nodemanager.linux-container-executor.cgroups.cpuset.ignore",
        false);
    strictCpuSetMode = conf.getBoolean(
        "yarn.nodemanager.linux-container-executor.cgroups.cpuset.strict.enabled",
        false);
  }

  @Override
  public void init(LinuxContainerExecutor lce) throws IOException {
    // Builds the default resource calculator plugin from conf; setupCgroupLimitForHierarchy takes
    // the processor count from it.
    this.init(lce,
        ResourceCalculatorPlugin.getResourceCalculatorPlugin(null, conf));
  }

  /**
   * One slice of a CPU given to a container: fractionAllocated is 1.0 for a whole core or less for
   * part of one; a container's list of slices is what goes back to freeCpus on release or
   * rollback.
   */
  private static class CPUSetAssignment {
    private int cpuId;
    private double fractionAllocated;

    private CPUSetAssignment(int id, double allocated) {
      this.cpuId = id;
      this.fractionAllocated = allocated;
    }

    @Override
    public String toString() {
      return "{cpu:" + cpuId + ", fraction:" + fractionAllocated + "}";
    }
  }

  /**
   * Order matters: mounting and the controller path lookup come before anything that calls
   * pathForCgroup, containerCgroupMap must exist before cleanup writes into it, and
   * setupCgroupLimitForHierarchy computes the core counts that initializeStrictMode reads.
   */
  @Override
  @VisibleForTesting
  void init(LinuxContainerExecutor lce, ResourceCalculatorPlugin plugin)
          throws IOException {
    LOG.info("init resource handler");
    initConfig();
    this.cpuSetMems = checkMemNodes();
    // mount cgroups if requested
    if (cgroupMount && cgroupMountPath != null) {
      mountCgroups(lce);
    }
    initializeControllerPaths();
    containerCgroupMap = new ConcurrentHashMap<String, String>();
    // Strict mode always limits the root cpuset, because ignoreCgroup takes effect only when
    // strict mode is off.
    if (ignoreCgroup && !strictCpuSetMode) {
      LOG.warn("Ignore cpuset Cgroup config is set to true and strict cpuset mode "
          + "is not enabled. Nodemanager will not be able to limit cpuset "
          + "usage.");
    } else {
      setupCgroupLimitForHierarchy(plugin);
    }
    if (strictCpuSetMode) {
      initializeStrictMode();
    } else {
      prepareCgroupOnNeed();
    }
  }

  /**
   * Creates each hierarchy directory before asking the executor to mount, passing controller=path
   * pairs such as cpuset=<mount-path>/cpuset; the cpu pair is added only outside strict mode.
   */
  private void mountCgroups(LinuxContainerExecutor lce) throws IOException {
    ArrayList<String> cgroupKVs = new ArrayList<>();
    StringBuilder builder  = new StringBuilder(cgroupMountPath);
    if (!strictCpuSetMode) {
      builder.append("/").append("cpu");
      String cpuCgroupPath = builder.toString();
      String cGroupPathWithHierarchy = cpuCgroupPath + "/" + cgroupPrefix;
      createCgroupHierarchy(cGroupPathWithHierarchy);
      cgroupKVs.add("cpu" + "=" + cgroupMountPath + "/" + "cpu");
    }
    builder  = new StringBuilder(cgroupMountPath);
    builder.append("/").append(CONTROLLER_CPUSET);
    String cpusetCgroupPath = builder.toString();
    String cGroupCpusetPathWithHierarchy = cpusetCgroupPath + "/" + cgroupPrefix;
    createCgroupHierarchy(cGroupCpusetPathWithHierarchy);
    cgroupKVs.add(CONTROLLER_CPUSET + "=" + cgroupMountPath + "/" + CONTROLLER_CPUSET);

    lce.mountCgroups(cgroupKVs, cgroupPrefix);
  }

  /**
   * Marks each container core fully free, e.g. with 16 cores and 12 for containers, CPUs 4 to 15
   * start at 1.0.
   */
  private void initializeStrictMode() throws IOException {
    LOG.info("Strict CPUSet mode is enabled. cpu shares will not be used.");
    freeCpus = new TreeMap<Integer, Double>();
    assignedCpus = new TreeMap<String, List<CPUSetAssignment>>();
    int startCPU = totalCoresInOS - totalCoresToBeUsedByNM;

    for (int cpuIndex = startCPU; cpuIndex < totalCoresInOS; cpuIndex++) {
      freeCpus.put(cpuIndex, FULL_CPU);
    }

    // intialized cgroups folders static.
    usedCgroupFolders = new BitSet(nodeVcores);

    for (int i = 1; i <= nodeVcores; i++) {
      String containerName = CONTAINER_PREFIX + i;
      createCgroup(CONTROLLER_CPUSET, containerName);
    }

    // get the container folders
    String[] containerList = getContainerFolders(new File(pathForCgroup(CONTROLLER_CPUSET, "")));
    LOG.info("container folders available at the init " + Arrays.toString(containerList));
    // removal of the extra container folders.
    if (containerList != null && containerList.length > 0) {
      for (String  containerPath : containerList) {
        String containerSuffix = containerPath.substring(containerPath
                .lastIndexOf(CONTAINER_PREFIX))
                .substring(CONTAINER_PREFIX.length());
        try {
          int containerSeqId = Integer.parseInt(containerSuffix);
          if (containerSeqId > nodeVcores) {
              String path = pathForCgroup(CONTROLLER_CPUSET, CONTAINER_PREFIX + containerSeqId);
              File cgroupPath = new File(path);
              if (cgroupPath.exists()) {
                deleteCgroup(path);
              }
          }
        }catch(NumberFormatException e) {
            String path = pathForCgroup(CONTROLLER_CPUSET, containerPath.substring(containerPath
                    .lastIndexOf(CONTAINER_PREFIX)));
            File cgroupPath = new File(path);
            if (cgroupPath.exists()) {
              deleteCgroup(path);
            }
        }
      }
    }

    // Computed after the folders are ready, e.g. 8 vcores over 4 reserved cores gives 2.0.
    cpuRatio = (double) nodeVcores / totalCoresToBeUsedByNM;
    LOG.info("CPU ratio is " + cpuRatio);
  }

  /**
   * Makes the directory and any missing parents; an existing path is left alone, and a mkdirs that
   * returns false only skips the success log.
   */
  private void createCgroupHierarchy(String path) throws IOException {
    File file = new File(path);
    if (!file.exists()) {
      try {
        LOG.warn("The Cgroup Path not exist:"
                + file.getAbsolutePath() + ", and mkdir the path!");
        if (file.mkdirs()) {
          LOG.info("The Cgroup Path is created successful :" + file.getAbsolutePath());
        }
      } catch (Exception e) {
        LOG.error("The Cgroup Path can't be created: "
                + file.getAbsolutePath() + " . please check the permission!");
        throw new IOException(e);
      }
    }
  }

  /**
   * Joins the controller's mount point, the prefix and the group name, e.g. <cpuset
   * mount>/hadoop-yarn/container_3; an empty group name gives the hierarchy root with a trailing
   * slash.
   */
  @VisibleForTesting
  protected String pathForCgroup(String controller, String groupName) {
    String controllerPath = controllerPaths.get(controller);
    return controllerPath + "/" + cgroupPrefix + "/" + groupName;
  }

  /**
   * Returns true when it made the folder, false when the folder already existed, and throws when
   * mkdir fails; mkdir does not create parents, so the hierarchy root must already exist.
   */
  @VisibleForTesting
  boolean createCgroup(String controller, String groupName)
      throws IOException {
    String path = pathForCgroup(controller, groupName);
    File cgroupPath = Paths.get(path).toFile();
    if (!cgroupPath.exists()) {
      if (!cgroupPath.mkdir()) {
        throw new IOException("Failed to create cgroup at " + path);
      }
    } else {
      return false;
    }
    return true;
  }

  /**
   * Maps the lowest clear bit to the folder one number higher, e.g. with bits 0 and 1 set the next
   * container gets container_3. A container already in the map keeps its folder, which lets
   * reacquireContainer reuse what init recorded; the bit is set only for new entries.
   */
  private String assignCgroup(String containerName) {
    synchronized (cpuSetLock) {
      int bitSetAvailableIndex = usedCgroupFolders.nextClearBit(0);
      if (bitSetAvailableIndex > nodeVcores) {
        return null;
      }
      String availableContainerFolder = CONTAINER_PREFIX +
              (bitSetAvailableIndex + 1);
      if (!containerCgroupMap.containsKey(containerName)) {
        containerCgroupMap.put(containerName, availableContainerFolder);
        usedCgroupFolders.set(bitSetAvailableIndex);
        LOG.info("For container : " + containerName +
                " assigned container folder is  " + availableContainerFolder);
        return availableContainerFolder;
      } else {
        LOG.info("For container : " + containerName +
                " assigned reacquired container folder is  " +
                containerCgroupMap.get(containerName));
        return containerCgroupMap.get(containerName);
      }
    }
  }

  /**
   * Reverses assignCgroup: container_3 clears bit 2. A folder whose suffix is not a number is an
   * old-style folder named after the container, so that folder is deleted instead. The map entry
   * is removed in both cases, and an unknown container is ignored.
   */
  private void releaseCgroup(String containerName) {
    synchronized (cpuSetLock) {
      String mappedCgroupFolder = containerCgroupMap.get(containerName);
      if (mappedCgroupFolder != null) {
        String folderSuffix = mappedCgroupFolder.substring(CONTAINER_PREFIX.length());
        try {
          int folderNumber = Integer.parseInt(folderSuffix);
          usedCgroupFolders.clear(folderNumber - 1);
          if(LOG.isDebugEnabled()) {
            LOG.debug("container " + containerName + "released : Associated" +
                    " static folder is : " + mappedCgroupFolder);
          }
        } catch(NumberFormatException e) {
            String path = pathForCgroup(CONTROLLER_CPUSET, containerName);
            File cgroupPath = new File(path);
            if (cgroupPath.exists()) {
              if (!deleteCgroup(path)) {
                LOG.warn("Unable to delete cpuset path " + cgroupPath
                        + "for container " + containerName);
              }
            } else {
              LOG.info("container folder for container id "
                      + containerName + " does not exist");
            }
        }
        containerCgroupMap.remove(containerName);
      }
    }
  }

  /**
   * Blocks until a folder is free, so when more containers run than the pool holds, preExecute
   * waits.
   */
  private String assignCgroupToContainer(String groupName) throws IOException {
    try {
      String path = cgroupsPool.take();
      cgroupsPathAssigned.put(groupName, path);
      LOG.info("assign " + path + " to " + groupName);
      return path;
    } catch (InterruptedException e) {
      throw new IOException("Interrupted when take from cgroup pool");
    }
  }

  @VisibleForTesting
  boolean deleteFile(File cgf){
    return cgf.delete();
  }

  /**
   * Reserves a static folder, turns vcores into physical CPUs by dividing by cpuRatio, claims CPUs
   * from freeCpus in ascending id order under the lock, then writes the chosen ids to the folder's
   * cpuset.cpus and the node list to cpuset.mems.
   */
  private void setupLimitForStrictCpuSet(String containerName, int containerVCores) throws
          IOException {
    String containerCgroupFolder = assignCgroup(containerName);

    if (null ==  containerCgroupFolder) {
      throw new IOException("there are no avaialble folder to assign to the container:"
              + containerName);
    }
    List<CPUSetAssignment> assignments = new ArrayList<>();
    // Find out how many cores are needed to be assigned to a container
    double requiredPhysicalCpus = containerVCores / this.cpuRatio;
    if (LOG.isDebugEnabled()) {
      LOG.debug("Container " + containerName + " is requesting for " + requiredPhysicalCpus
          + " physical cpus");
    }
    StringBuilder cpuset = new StringBuilder();
    synchronized (cpuSetLock) {
      Iterator<Map.Entry<Integer, Double>> iter = freeCpus.entrySet().iterator();
      List<Map.Entry<Integer, Double>> pendingList = new ArrayList<>();
      // First pass: whole free cores are taken while a full core or more is still needed; a partly
      // used core whose free amount matches the fractional need within 0.01 is taken whole; other
      // cores go to pendingList. Example with CPUs 4 to 7 free and a need of 1.5: CPU 4 is taken
      // whole, leaving 0.5, and CPUs 5 to 7 go to pendingList, since each has a full core free
      // against a need of 0.5.
      while (iter.hasNext()) {
        Map.Entry<Integer, Double> entry = iter.next();
        if (entry.getValue() == FULL_CPU && (requiredPhysicalCpus >= FULL_CPU)) {
          if (LOG.isDebugEnabled()) {
            LOG.debug(containerName + " is allocated full core on CPU " + entry
                .getKey());
          }
          cpuset.append(entry.getKey()).append(',');
          requiredPhysicalCpus -= FULL_CPU;
          assignments.add(new CPUSetAssignment(entry.getKey(), FULL_CPU));
          iter.remove();
        } else {
          // Stop once nothing more is required.
          if (!(requiredPhysicalCpus > 0.0)) {
            break;
          }
          // Only the fractional part of the need is matched here, e.g. 1.5 still needed gives 0.5.
          double required = requiredPhysicalCpus - (int) requiredPhysicalCpus;
          double remaining = entry.getValue() - required;
          if (remaining < ROUND_OFF_VALUE && remaining >= 0.0) {
            cpuset.append(entry.getKey()).append(',');
            requiredPhysicalCpus -= entry.getValue();
            assignments.add(new CPUSetAssignment(entry.getKey(), entry
                .getValue()));
            if (LOG.isDebugEnabled()) {
              LOG.debug(containerName + " is allocated " + required + " cpu "
                  + "on CPU " + entry.getKey());
            }
            iter.remove();
          } else {
            pendingList.add(entry);
          }
        }
      }
      // Need to allocate partial cores on one of the core
      if (requiredPhysicalCpus > 0.0) {
        for (Map.Entry<Integer, Double> pendingEntry : pendingList) {
          double assignment = pendingEntry.getValue();
          double remaining = pendingEntry.getValue() - requiredPhysicalCpus;
          if (pendingEntry.getValue() <= requiredPhysicalCpus) {
            if (LOG.isDebugEnabled()) {
              LOG.debug(containerName + " is allocated " + requiredPhysicalCpus
                  + " cpu on CPU " + pendingEntry.getKey());
            }
            freeCpus.remove(pendingEntry.getKey());
          } else {
            if (remaining < ROUND_OFF_VALUE) {
              freeCpus.remove(pendingEntry.getKey());
            } else {
              freeCpus.put(pendingEntry.getKey(), remaining);
            }
            assignment = requiredPhysicalCpus;
          }
          assignments.add(new CPUSetAssignment(pendingEntry.getKey(),
              assignment));
          cpuset.append(pendingEntry.getKey()).append(',');
          requiredPhysicalCpus -= assignment;
          if (requiredPhysicalCpus <= 0.0) {
            break;
          }
        }
      }
      pendingList.clear();
      // if some thing goes wrong just remove every thing..
      if (cpuset.length() == 0 || requiredPhysicalCpus > ROUND_OFF_VALUE) {
        LOG.warn("Cannot find required CPUs' for " + containerName + " with container vcores "
                + containerVCores + ". Free CPU ratios are " + freeCpus);
        if (!assignments.isEmpty()) {
          LOG.info("Assignments to be reversed are " + assignments);
          addAssignmentsToFreeCPU(assignments);
        }
        // release the cgroup assigned to the container from the containerMap.
        releaseCgroup(containerName);
        throw new IOException("Cannot find enough CPU for enforcement.");
      }
      // Drops the trailing comma left by the last append.
      cpuset = cpuset.deleteCharAt(cpuset.length() - 1);
      // assign the cgroups based on the cpuset.
      this.assignedCpus.put(containerCgroupFolder, assignments);
      LOG.info("For container " + containerName + " with vcores " + containerVCores
          + " assigned cpuset=" + cpuset.toString()
          + ", assignments=" + assignments);
    }
    // Written after the lock is released; both cpus and mems are set on the folder.
    updateCgroup(CONTROLLER_CPUSET, containerCgroupFolder,
            "cpus",
        cpuset.toString());
    updateCgroup(CONTROLLER_CPUSET, containerCgroupFolder,
            "mems",
        this.cpuSetMems);
  }


  /**
   * Strict mode pins CPUs; otherwise the container takes a pool folder and gets 1024 shares per
   * vcore, e.g. 3 vcores write 3072 to cpu.shares.
   */
  private void setupLimits(ContainerId containerId,
                           Resource containerResource) throws IOException {
    String containerName = containerId.toString();
    int containerVCores = containerResource.getVirtualCores();

    if (strictCpuSetMode) {
      setupLimitForStrictCpuSet(containerName, containerVCores);
    } else {
      String cgroupName = assignCgroupToContainer(containerName);

      int cpuShares = 1024 * containerVCores;
      updateCgroup("cpu", cgroupName, "shares",
          String.valueOf(cpuShares));
    }
  }

  /**
   * A whole core is restored outright; a fraction is added to whatever is free on that CPU, and a
   * sum within 0.01 of a core snaps to exactly 1.0. For example, 0.5 free plus 0.5 returned
   * becomes 1.0, so the first pass of setupLimitForStrictCpuSet can again hand that core out
   * whole.
   */
  private void addAssignmentsToFreeCPU(
          List<CPUSetAssignment> assignments) {
    for (CPUSetAssignment assignment : assignments) {
      // If it was a full CPU, just add it back.
      if (assignment.fractionAllocated == FULL_CPU) {
        freeCpus.put(assignment.cpuId, FULL_CPU);
      } else {
        Double fraction = freeCpus.get(assignment.cpuId);
        if (fraction == null) {
          freeCpus.put(assignment.cpuId, assignment.fractionAllocated);
        } else {
          // Won't expect the fraction should be over 1 (the case FULL_CPU
          // belows)
          double total = fraction + assignment.fractionAllocated;
          if (FULL_CPU - total < ROUND_OFF_VALUE) {
            total = FULL_CPU;
          }
          freeCpus.put(assignment.cpuId, total);
        }
      }
    }
  }

  /**
   * Returns true when the text after the prefix is not a number, which marks a folder named after
   * a container id rather than a static container_N folder; the cut assumes the name starts with
   * container_.
   */
  private boolean containerPatternCheck(String containerName) {
    String containerSuffix = containerName.substring(CONTAINER_PREFIX.length());
    boolean toDeleteCgroup = false;
    try {
      Integer.parseInt(containerSuffix);
    } catch (NumberFormatException e) {
      toDeleteCgroup = true;
      LOG.info("old container id folder exists delete it, if no process exists" + containerName);
    }
    return toDeleteCgroup;
  }

  /**
   * Removes the folder's slice list, releases the folder and returns the slices to freeCpus; a
   * folder with no recorded slices is still released.
   */
  private void clearStrictCPUSet(ContainerId containerId) {
    String cgroupDir = containerCgroupMap.get(containerId.toString());
    synchronized (cpuSetLock) {
      if (cgroupDir != null) {
        List<CPUSetAssignment> assignments = assignedCpus.remove(cgroupDir);
        releaseCgroup(containerId.toString());
        if (assignments == null) {
          LOG.info("Container Id " + containerId + " not found while clearing limits");
          return;
        }
        addAssignmentsToFreeCPU(assignments);
        LOG.info("For container " + containerId + " removing cpuset assignments="
                + assignments);
      } else {
        LOG.info(containerId + " is not found on node, it may have finished"
            + " before NodeManager startup");
      }
    }
  }

  /**
   * Puts the container's folder back in the pool and drops the mapping; a container with no
   * mapping, such as one that ended before startup, is only logged.
   */
  private void clearCPUSet(ContainerId containerId) {
    String path = cgroupsPathAssigned.get(containerId.toString());
    LOG.info("post execute of " + containerId.toString() + "with cgroup path"
        + path);
    if (path != null) {
      cgroupsPathAssigned.remove(containerId.toString());
      try {
        if(LOG.isDebugEnabled()) {
          LOG.debug("Current cgroup pool is: "
              + Arrays.toString(cgroupsPool.toArray()));
        }
        cgroupsPool.put(path);
      } catch (InterruptedException e) {
        LOG.warn("interrupted when filling cgroup pool");
        // The pool has room for every folder, so add returns the folder without waiting.
        cgroupsPool.add(path);
      }
    } else {
      LOG.info(containerId.toString() + " is not found on node, it may have finished"
          + " before NodeManager startup");
    }
  }

  private void clearLimits(ContainerId containerId) {
    if (strictCpuSetMode) {
      clearStrictCPUSet(containerId);
    } else {
      clearCPUSet(containerId);
    }
  }

  @Override
  public void preExecute(ContainerId containerId, Resource containerResource)
      throws IOException {
    setupLimits(containerId, containerResource);
  }

  @Override
  public void postExecute(ContainerId containerId) {
    clearLimits(containerId);
  }

  /**
   * Builds cgroups=<folder path>/tasks from the container's current folder, using the cpuset or
   * cpu controller by mode, so preExecute must run first for the folder to be known; the % added
   * is removed again, leaving a single path.
   */
  @Override
  public String getResourcesOption(ContainerId containerId) {
    String containerName = containerId.toString();

    StringBuilder sb = new StringBuilder("cgroups=");
    String groupName;
    String controller;

    if (strictCpuSetMode) {
      groupName = containerCgroupMap.get(containerName);
      controller = CONTROLLER_CPUSET;
    } else {
      groupName = cgroupsPathAssigned.get(containerName);
      controller = "cpu";
    }
    sb.append(pathForCgroup(controller, groupName )+"/tasks");
    sb.append('%');
    // drop the trailing '%' separator
    if (sb.charAt(sb.length() - 1) == '%') {
      sb.deleteCharAt(sb.length() - 1);
    }
    return sb.toString();
  }

  @VisibleForTesting
  double getCpuRatio() {
    return cpuRatio;
  }
  @VisibleForTesting
  Map<Integer, Double> getFreeCpus() {
    return freeCpus;
  }
  // Map from containerCgroupFolder to cpus assigned
  @VisibleForTesting
  Map<String, List<CPUSetAssignment>> getAssignedCpus() {
    return assignedCpus;
  }
  /**
   * Splits a six-field mount table line, capturing the mount point, the file system type and the
   * options.
   */
  private static final Pattern MTAB_FILE_FORMAT = Pattern.compile(
          "^[^\\s]+\\s([^\\s]+)\\s([^\\s]+)\\s([^\\s]+)\\s[^\\s]+\\s[^\\s]+$");

  /**
   * Looks up both controllers in the mount table. Outside strict mode the cpu controller must be
   * mounted with a writable prefix folder; in every mode the cpuset controller must be, or init
   * fails with an IOException.
   */
  private void initializeControllerPaths() throws IOException {
    String cpusetControllerPath = null;
    Map<String, List<String>> parsedMtab = parseMtab();

    cpusetControllerPath = findControllerInMtab(CONTROLLER_CPUSET, parsedMtab);
    String cpuControllerPath = findControllerInMtab("cpu", parsedMtab);

    if (!strictCpuSetMode) {
      if (cpuControllerPath == null) {
        throw new IOException("Not able to enforce cpu weights/sets; cannot find "
                + "cgroup for cpu controller in " + getMtabFileName());
      } else {
        File f = new File(cpuControllerPath + "/" + this.cgroupPrefix);
        if (!FileUtil.canWrite(f)) {
          throw new IOException("Not able to enforce cpu weights; cannot write "
                  + "to cgroup at: " + cpuControllerPath);
        }
        controllerPaths.put("cpu", cpuControllerPath);
      }
    }

    if (cpusetControllerPath != null) {
      File f = new File(cpusetControllerPath + "/" + this.cgroupPrefix);
      if (FileUtil.canWrite(f)) {
        controllerPaths.put(CONTROLLER_CPUSET, cpusetControllerPath);
      } else {
        throw new IOException("Not able to enforce cpu weights; cannot write "
                + "to cgroup at: " + cpusetControllerPath);
      }
    } else {
      throw new IOException("Not able to enforce cpuset ,cannot find cgroup for "
              + "cpuset controller in " + getMtabFileName());
    }
  }


  @Override
  @VisibleForTesting
  protected String getMtabFileName() {
    return "/proc/mounts";
  }

  @Override
  @VisibleForTesting
  Map<String, String>  getControllerPaths(){
    return Collections.unmodifiableMap(controllerPaths);

  }

  /**
   * Lists the entries under the root whose names contain container_; File.list returns null when
   * the path cannot be listed.
   */
  @VisibleForTesting
  protected String[] getContainerFolders(File cgroupRoot){

    String[] containerList = cgroupRoot.list(new FilenameFilter() {
      @Override
      public boolean accept(File dir, String name) {
        return name.contains(CONTAINER_PREFIX);
      }
    });
    return containerList;
  }

  /**
   * Returns true when the value is empty or any comma-separated item is outside startCPU to endCPU
   * or is not a plain number. For the range 4 to 15, 4,5 keeps its value, while 0-3 fails to parse
   * and forces a rewrite.
   */
  private boolean needUpdateCPUSet(String cpus, int startCPU, int endCPU) {
    if (cpus.isEmpty()) return true;

    String cpuList[] = StringUtils.split(cpus);
    if (cpuList == null || cpuList.length == 0) {
      return true;
    }
    for( String cpu : cpuList ) {
      try {
        int cpuNum = Integer.parseInt(cpu);
        if( cpuNum < startCPU || cpuNum > endCPU ) {
          //need to update the new CPU id(s)
          return true;
        }
      } catch (NumberFormatException e) {
        return true;
      }
    }
    return false;
  }

  /**
   * Reads the first line of the folder's cpuset.cpus; when it is unreadable or out of range, the
   * folder is narrowed to startCPU alone and its mems are rewritten.
   */
  private void checkAndUpdateCPUSetOnInit(String containerId, int startCPU, int endCPU) throws
          IOException {
    String cpuSetPath =
            pathForCgroup(CONTROLLER_CPUSET, containerId);
    String cpuSetCPUsPath =
            cpuSetPath + "/cpuset.cpus";
    boolean updateCPUSet = true;
    // get the CPUs and its range
    try (BufferedReader in = new BufferedReader(new InputStreamReader(
            new FileInputStream(cpuSetCPUsPath), "UTF-8"))
    ) {
      String cpus;
      if( (cpus = in.readLine()) != null ) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("CPUs' in " + cpuSetCPUsPath + ": " + cpus);
        }
        updateCPUSet = needUpdateCPUSet(cpus.trim(), startCPU, endCPU);
      }
    } catch (IOException e) {
      LOG.warn("Failed to read file "+ cpuSetCPUsPath, e);
    }
    // update the first CPU in that cg folder
    if(updateCPUSet) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Updating cpusets.cpu with CPU "+ startCPU
                + " for " + containerId);
      }
      updateCgroup(CONTROLLER_CPUSET, containerId,
              "cpus", String.valueOf(startCPU));
      updateCgroup(CONTROLLER_CPUSET, containerId,
              "mems", cpuSetMems);
    }
  }

  /**
   * Walks the existing folders at startup. A folder used by a running container stays, with its
   * cpus checked against the range, and in strict mode an old-style folder in use is recorded in
   * containerCgroupMap. An unused folder is deleted, except that strict mode keeps static
   * container_N folders; any folder that stays is narrowed to the range.
   */
  private void cleanupCPUSetContainerFoldersOnInit(int startCPU, int endCPU) throws IOException {
    String containerFolder = null, path = null;
    String[] containerList =
        getContainerFolders(new File(pathForCgroup(CONTROLLER_CPUSET, "")));
    if (containerList != null && containerList.length > 0) {
      LOG.info("Existing cpuset paths: " + Arrays.toString(containerList));
      Map<String, String> aliveContainers = getAliveContainers();
      for (String containerPath : containerList) {
        path = null;
        containerFolder = containerPath.substring(containerPath.lastIndexOf
                (CONTAINER_PREFIX));
        String cpuSetPath = pathForCgroup(CONTROLLER_CPUSET, containerFolder);
        // Alive-map values are folder names, so strict mode searches them by value.
        if (strictCpuSetMode) {
          // look for an alive container that uses this folder
          for (Map.Entry<String, String> aliveContainer: aliveContainers.entrySet()) {
            if (aliveContainer.getValue().equals(containerFolder)) {
              path = aliveContainer.getValue();
              break;
            }
          }
        } else {
          path = aliveContainers.get(containerFolder);
        }
        if (path != null) {
          checkAndUpdateCPUSetOnInit(containerFolder, startCPU, endCPU);
          boolean oldContainerFolder = containerPatternCheck(path);
          if(oldContainerFolder && strictCpuSetMode) {
            LOG.info("Found alive old container folder : " +
                    containerFolder + " with cgroup path: " +
                    oldContainerFolder);
            String containerId = aliveContainers.get(containerFolder);
            containerCgroupMap.put(containerId, containerFolder);
          }
        } else {
          // the folder is not alive: in strict mode only old style folders
          // are deleted, otherwise the folder is deleted.
          if (strictCpuSetMode) {
            boolean toDeleteCgroup = containerPatternCheck(containerFolder);
            if (toDeleteCgroup) {
              if (!deleteCgroup(cpuSetPath)) {
                LOG.warn("Unable to delete cpuset path " + cpuSetPath + " for "
                        + containerFolder + " during init, despite it not being alive.");
                checkAndUpdateCPUSetOnInit(containerFolder, startCPU, endCPU);
              }
            } else {
              checkAndUpdateCPUSetOnInit(containerFolder, startCPU, endCPU);
            }
          } else if (!strictCpuSetMode) {
            if (!deleteCgroup(cpuSetPath)) {
              LOG.warn("Unable to delete cpuset path " + cpuSetPath + " for "
                      + containerFolder + " during init, despite it not being alive.");
              checkAndUpdateCPUSetOnInit(containerFolder, startCPU, endCPU);
            }
          }
        }
      }
    }
  }
  /**
   * Reads the OS core count and the rounded core count configured for containers; a value of zero
   * or less, or one not below the OS count, means all cores. Containers get the top cores, e.g. 12
   * of 16 gives CPUs 4 to 15. The existing folders are brought within that range first, and then
   * the root cpuset is set to 4-15.
   */
  private void setupCgroupLimitForHierarchy(ResourceCalculatorPlugin plugin) throws IOException {
    totalCoresInOS = plugin.getNumProcessors();
    this.totalCoresToBeUsedByNM = Math.round(
            NodeManagerHardwareUtils.getContainersCPUs(plugin, conf));

    if (0 < this.totalCoresToBeUsedByNM &&
            this.totalCoresToBeUsedByNM < this.totalCoresInOS) {
      LOG.info("YARN containers restricted to " + totalCoresToBeUsedByNM
              + " cores");
    } else {
      LOG.info("YARN containers restricted to " + totalCoresToBeUsedByNM
              + " cores");
      totalCoresToBeUsedByNM = totalCoresInOS;
    }
    int startCPU = totalCoresInOS - totalCoresToBeUsedByNM;
    int endCPU = totalCoresInOS - 1;
    if (LOG.isDebugEnabled()) {
      LOG.debug("Cleanup strict cpuset. StartCPU=" + startCPU + ", End CPU="
              + endCPU);
    }
    cleanupCPUSetContainerFoldersOnInit(startCPU, endCPU);
    updateCgroup(CONTROLLER_CPUSET, "", "cpus"
        , "" + startCPU + "-" + endCPU);
    updateCgroup(CONTROLLER_CPUSET, "", "mems",
            cpuSetMems);
  }

  /**
   * Sizes the pool by whichever of memory or vcores allows fewer minimum-size containers, e.g.
   * 8192/1024 = 8 and 8/1 = 8 give 8; the size is raised to the number of folders already present
   * if that is larger.
   */
  private void prepareCgroupOnNeed() throws IOException {
    int cgroupsAmount = (int) Math.min(
            Math.ceil((float) nodeMb / minAllocateMb),
            Math.ceil((float) nodeVcores / minAllocateVcores));
    cgroupsPathAssigned = new ConcurrentHashMap<>();
    File path = new File(pathForCgroup("cpu", ""));
    String[] containerList = getContainerFolders(path);
    LOG.info("Existing cgroup paths: " + Arrays.toString(containerList));
    int containerDirsSize =
            containerList.length > cgroupsAmount ?
                    containerList.length : cgroupsAmount;
    cgroupsPool = new ArrayBlockingQueue<>(containerDirsSize);
    for (int i=0; i<containerList.length;i++) {
      if (!cgroupsPool.add(containerList[i])) {
        throw new IOException("Unable to init cgroup poll at: " +
                path + " due to not able to add " + containerList[i] +
                " to cgroup pool, current pool is: " +
                Arrays.toString(cgroupsPool.toArray()));
      }
    }
    // Names are tried from container_<size> downward; each newly created folder joins the pool and
    // lowers the target, and a name that already exists is skipped. With container_1 to
    // container_3 present and a target of 8, container_8 down to container_4 are created.
    int containerDirsSizeTmp = containerDirsSize;
    while (containerList.length < containerDirsSize && containerDirsSizeTmp > 0) {
      if(createCgroup("cpu", CONTAINER_PREFIX + containerDirsSizeTmp)) {
        cgroupsPool.add(CONTAINER_PREFIX + containerDirsSizeTmp);
        containerDirsSize--;
      }
      containerDirsSizeTmp--;
    }
    // Records running containers as assigned so that postExecute can return their folders later.
    if (recoveryEnable) {
      excludeAliveContainers();
    }
    LOG.info("After initialize, the cgroup pool is: " +
            Arrays.toString(cgroupsPool.toArray()) + " and the alive " +
            "containers are:" + Arrays.toString(cgroupsPathAssigned.keySet()
            .toArray()));
  }

  @VisibleForTesting
  protected ArrayBlockingQueue<String> getCgroupsPool() {
    return cgroupsPool;
  }

  @VisibleForTesting
  protected ConcurrentMap<String, String> getCgroupsPathAssigned() {
    return cgroupsPathAssigned;
  }

  /**
   * Moves each running container's folder from the pool into the assigned map; a folder that is
   * not in the pool is only recorded.
   */
  private void excludeAliveContainers() {
    Map<String, String> aliveContainers = getAliveContainers();
    for (Map.Entry<String, String> containerInfo : aliveContainers.entrySet()) {
      cgroupsPathAssigned.put(containerInfo.getKey(), containerInfo.getValue());
      cgroupsPool.remove(containerInfo.getValue());
    }
  }

  /**
   * Parses process lines that carry a cgroups= argument into container id to folder name. Outside
   * strict mode the folder is the last path segment. In strict mode a path ending in a non-numeric
   * container_ suffix means the folder is named after the container id; otherwise the first
   * container_ plus digits text in the line is used. A failed command yields an empty map.
   */
  @VisibleForTesting
  Map<String, String> getAliveContainers() {
    Map<String, String> aliveContainers = new HashMap<>();
    String ret;
    String containerDirName = null;
    try {
      ret = grepCgroupProcess();
      String[] processLines = ret.split(System.lineSeparator());
      for (int index = 0; index < processLines.length; index++) {
        Matcher containerMatcher = containerIdPattern.matcher(processLines[index]);
        Matcher cgroupMatcher = cgroupRegPattern.matcher(processLines[index]);
        if (containerMatcher.find() && cgroupMatcher.find()) {
          String containerId = containerMatcher.group();
          String cgroupPath = cgroupMatcher.group();
          if (strictCpuSetMode) {
            // check if container running in an old container folder scenario
            if (checkOldVersionDirPattern(cgroupPath)) {
              containerDirName = containerId;
            } else {
              Matcher containerDirMatcher = strictCPUSetContainerIdPattern
                      .matcher(processLines[index]);
              cgroupMatcher = cgroupRegPattern.matcher(processLines[index]);
              if (containerDirMatcher.find() && cgroupMatcher.find()) {
                containerDirName = containerDirMatcher.group();
              }
            }
            aliveContainers.put(containerId, containerDirName);
            LOG.info("Found alive container: " + containerId + " with cgroup path:"
                    + " " + containerDirName);
          } else {
            containerDirName = cgroupPath.substring(cgroupPath
                    .lastIndexOf("/") + 1);
            aliveContainers.put(containerId, containerDirName);
            LOG.info("Found alive container: " + containerId +
                    " with cgroup path: " + cgroupPath);
          }
        }
      }
    } catch (IOException e) {
      // logging instead of throwing an exception
      LOG.warn("Not able get alive containers when startup");
    }
    return aliveContainers;
  }

  /**
   * Runs ps through a shell and keeps the lines containing cgroups=; the lines of the grep and
   * shell commands themselves have no container id or /tasks, so getAliveContainers skips them.
   */
  @VisibleForTesting
  protected String grepCgroupProcess() throws IOException {
    String ret = Shell
            .execCommand(new String[] { "/bin/sh", "-c",
                    "ps -ef |grep cgroups= " });
    if (LOG.isDebugEnabled()) {
      LOG.debug("Current alive containers: " + ret);
    }
    return ret;
  }

  /**
   * True when the text after the last container_ in the path is not a number, e.g. a folder named
   * container_1_0001_01_000002 rather than container_3.
   */
  private boolean checkOldVersionDirPattern(String cgroupPath) {
    String containerDir = cgroupPath.substring(cgroupPath.lastIndexOf(CONTAINER_PREFIX)).
            substring(CONTAINER_PREFIX.length());
    try {
      Integer.parseInt(containerDir);
    } catch (NumberFormatException e) {
      if(LOG.isDebugEnabled()) {
        LOG.debug("old version container exists ==> in path " + cgroupPath);
      }
      return true;
    }
    return false;
  }

  /**
   * Returns the memory nodes the OS reports as online, such as 0 or 0-1, for cpuset.mems; it keeps
   * 0 on Windows, on other non-Linux systems and when the command fails.
   */
  private String checkMemNodes() {
    String memNodes = "0";
    if (System.getProperty("os.name").contains("Windows"))  {
      LOG.error("Can't get the memory nodes info for Windows OS!");
    } else if (System.getProperty("os.name").contains("Linux")) {
      Shell.ShellCommandExecutor shExec =
          new Shell.ShellCommandExecutor(
              new String[]{"sh", "-c", "cat /sys/devices/system/node/online"});
      try {
        shExec.execute();
        memNodes = shExec.getOutput();
        LOG.info("Successful get OS's memory node info:" + memNodes);
      } catch (Exception e) {
        int exitCode = shExec.getExitCode();
        LOG.error("Failed to get OS's memory node with exitCode : " +
            exitCode, e);
        return memNodes;
      }
    }
    return memNodes;
  }

  /**
   * Only strict mode redoes the CPU claim for a recovered container, and assignCgroup returns the
   * folder init recorded for it when there is one; in non-strict mode excludeAliveContainers
   * covers recovery during init.
   */
  @Override
  public void reacquireContainer(ContainerId containerId, Resource resource)
      throws IOException {
    if (strictCpuSetMode) {
      setupLimitForStrictCpuSet(containerId.toString(), resource.getVirtualCores());
    }
  }
}
