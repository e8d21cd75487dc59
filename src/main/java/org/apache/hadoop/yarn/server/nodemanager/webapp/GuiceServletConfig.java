/*
 * Supplies the servlet container with a Guice injector kept in a static field, which outside code
 * must fill before the listener asks for it.
 */
package org.apache.hadoop.yarn.server.nodemanager.webapp;

import com.google.inject.Injector;
import com.google.inject.servlet.GuiceServletContextListener;

public class GuiceServletConfig extends GuiceServletContextListener {

  private static Injector injector;

  @Override
  protected Injector getInjector() {
    return injector;
  }

  /**
   * Until this runs, getInjector returns null; a later call replaces the injector for every
   * listener instance.
   */
  public static void setInjector(Injector injector) {
    GuiceServletConfig.injector = injector;
  }
}
