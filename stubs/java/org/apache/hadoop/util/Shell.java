// Stand-in for Hadoop's Shell: runs a command and gives its output.
package org.apache.hadoop.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class Shell {

  /** Runs the command and returns its output; a non-zero exit throws. */
  public static String execCommand(String... command) throws IOException {
    ShellCommandExecutor executor = new ShellCommandExecutor(command);
    executor.execute();
    return executor.getOutput();
  }

  public static class ShellCommandExecutor {

    private final String[] command;
    private String output;
    private int exitCode;

    public ShellCommandExecutor(String[] command) {
      this.command = command;
    }

    /** Runs the command to its end; a non-zero exit throws an IOException with the code. */
    public void execute() throws IOException {
      Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
      try (InputStream in = process.getInputStream()) {
        output = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        exitCode = process.waitFor();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new IOException("Interrupted while running " + String.join(" ", command), e);
      }
      if (exitCode != 0) {
        throw new IOException("Exit code " + exitCode + " from " + String.join(" ", command)
            + ": " + output);
      }
    }

    public String getOutput() {
      return output;
    }

    public int getExitCode() {
      return exitCode;
    }
  }
}
