/*
 * Starts the node manager: it prepares the executor and its cgroups, builds the container manager
 * and runs recovery, opens a container-start listener, schedules the blacklist heartbeat, then
 * starts the web server. The blacklist policy field is shared state. startContainers creates it,
 * the container threads feed it finished containers, and heartbeat reads it on a scheduler thread.
 * main calls these in that order, so heartbeat has something to report only after startContainers
 * has run. Any failure during start ends the process.
 */
package org.apache.hadoop.yarn.server.nodemanager;

import com.google.inject.Guice;
import com.google.inject.Provider;
import com.google.inject.servlet.GuiceFilter;
import com.google.inject.servlet.ServletModule;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.EnumSet;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.yarn.server.api.ContainerStartServer;
import org.apache.hadoop.yarn.server.api.ResourceTracker;
import org.apache.hadoop.yarn.server.nodemanager.blacklist.NodeBlacklistPolicy;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.ContainerManagerImpl;
import org.apache.hadoop.yarn.server.nodemanager.webapp.GuiceServletConfig;
import org.apache.hadoop.yarn.server.nodemanager.webapp.NMWarnPage;
import org.apache.hadoop.yarn.server.nodemanager.webapp.RMServiceUnavailablePage;
import org.apache.hadoop.yarn.webapp.view.HtmlPage;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The node manager's start: the executor and its cgroups, the container manager, the
 * container-start listener, the blacklist heartbeat and the web server.
 */
public class NodeManager {

  private static final Logger LOG = LoggerFactory.getLogger(NodeManager.class);

  private final ResourceTracker resourceTracker;
  /**
   * Set by startContainers. It stays null until then, and also when neither blacklisting level is
   * enabled; heartbeat treats null as nothing to report.
   */
  private NodeBlacklistPolicy blacklistPolicy;

  public NodeManager(ResourceTracker resourceTracker) {
    this.resourceTracker = resourceTracker;
  }

  /** Prepares the executor's cgroups, then the container manager, which reacquires. */
  public ContainerManagerImpl startContainers(Configuration conf, LinuxContainerExecutor exec)
      throws IOException {
    // init runs first so the local folder and the cgroup hierarchy exist before recover reacquires
    // any container into them.
    exec.init();
    blacklistPolicy = NodeBlacklistPolicy.create(conf);
    ContainerManagerImpl containerManager = new ContainerManagerImpl(conf, exec, blacklistPolicy);
    // recover runs after the constructor because the constructor decides whether recovery is on.
    // Each recorded container is reacquired on a thread of its own, so this returns without
    // waiting for them.
    containerManager.recover();
    return containerManager;
  }

  /** Reports the blacklist's changes to the resource manager. */
  void heartbeat() {
    if (blacklistPolicy != null) {
      // Expiry runs before the lists are read, so a removal made by this expiry can go out in this
      // same call. NodeManagerTest expects the lifted entry in the first heartbeat after the
      // expire interval.
      blacklistPolicy.periodicExpire();
      resourceTracker.nodeHeartbeat(blacklistPolicy.getBlacklistUserAdditions(),
          blacklistPolicy.getBlacklistUserRemovals());
    }
  }

  /** Serves the node manager's pages, each made by the injector for its request. */
  static Server startWebServer(InetSocketAddress address) throws Exception {
    // The injector is handed to GuiceServletConfig through a static setter, and a new
    // GuiceServletConfig is registered on the context below. Each page class is bound to one path
    // through its provider.
    GuiceServletConfig.setInjector(Guice.createInjector(new ServletModule() {
      @Override
      protected void configureServlets() {
        // Each path gets a servlet that wraps the page's provider, so every GET gets a page object
        // from the injector. servesTheTwoPages expects a 404 for any other path.
        serve("/node/warn").with(pageServlet(getProvider(NMWarnPage.class)));
        serve("/node/rmunavailable").with(
            pageServlet(getProvider(RMServiceUnavailablePage.class)));
      }
    }));
    ServletContextHandler context = new ServletContextHandler();
    // GuiceFilter on every path, for plain requests, routes each request to the servlet bound
    // above.
    context.addFilter(GuiceFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
    context.addEventListener(new GuiceServletConfig());
    // An address with port 0 binds a free port; the test reads the actual port back through
    // getURI.
    Server server = new Server(address);
    server.setHandler(context);
    server.start();
    return server;
  }

  private static HttpServlet pageServlet(Provider<? extends HtmlPage> page) {
    return new HttpServlet() {
      @Override
      protected void doGet(HttpServletRequest request, HttpServletResponse response) {
        page.get().render();
      }
    };
  }

  private static InetSocketAddress address(Configuration conf, String name, String defaultValue) {
    String[] hostPort = conf.get(name, defaultValue).split(":");
    return new InetSocketAddress(hostPort[0], Integer.parseInt(hostPort[1]));
  }

  public static void main(String[] args) {
    try {
      Configuration conf = new Configuration();
      NodeManager nodeManager = new NodeManager(new ResourceTracker());
      ContainerManagerImpl containerManager =
          nodeManager.startContainers(conf, new LinuxContainerExecutor(conf));
      // Each container-start request goes to containerManager.startContainer, which launches the
      // container on its own thread.
      ContainerStartServer listener = new ContainerStartServer(
          address(conf, "yarn.nodemanager.address", "0.0.0.0:8041"),
          containerManager::startContainer);
      listener.start();
      // The heartbeat first runs one second after start and then every second, on one scheduler
      // thread.
      Executors.newSingleThreadScheduledExecutor()
          .scheduleAtFixedRate(nodeManager::heartbeat, 1, 1, TimeUnit.SECONDS);
      Server webServer =
          startWebServer(address(conf, "yarn.nodemanager.webapp.address", "0.0.0.0:8042"));
      LOG.info("NodeManager started: containers on port " + listener.getPort() + ", web at "
          + webServer.getURI());
    } catch (Exception e) {
      // An exception from any step ends the process with status 1, after logging.
      LOG.error("NodeManager failed to start", e);
      System.exit(1);
    }
  }
}
