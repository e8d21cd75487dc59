/*
 * Checked exception whose message lives in its own field instead of going to the superclass
 * constructor.
 */
package org.apache.hadoop.yarn.server.nodemanager;

/**
 * Exception carrying a fatal NodeManager error message.
 */
public class NodeManagerFatalException extends Exception {

  private final String exceptionMessage;

  public NodeManagerFatalException(String exceptionMessage) {
    this.exceptionMessage = exceptionMessage;
  }

  /**
   * Overridden because the inherited message stays null, which would otherwise hide this string.
   */
  @Override
  public String getMessage() {
    return this.exceptionMessage;
  }
}
