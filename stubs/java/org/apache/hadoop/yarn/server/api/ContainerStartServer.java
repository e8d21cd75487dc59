// Stand-in for the protocol through which application masters start containers: one text line
// per request, "CONTAINER_ID USER VCORES COMMAND...", answered "OK" or "ERROR <reason>".
package org.apache.hadoop.yarn.server.api;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.apache.hadoop.yarn.api.records.ContainerId;
import org.apache.hadoop.yarn.api.records.Resource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Unlike YARN's ContainerManagementProtocol, whose startContainers takes a batch of requests and
 * verifies each container's token, this stub takes one request per connection and checks no token.
 */
public class ContainerStartServer extends Thread {

  private static final Logger LOG = LoggerFactory.getLogger(ContainerStartServer.class);

  /** What a request is handed to. */
  public interface Handler {
    void startContainer(ContainerId containerId, String user, Resource resource, String command)
        throws IOException;
  }

  private final ServerSocket server;
  private final Handler handler;

  public ContainerStartServer(InetSocketAddress address, Handler handler) throws IOException {
    super("ContainerStartServer");
    this.server = new ServerSocket(address.getPort(), 50, address.getAddress());
    this.handler = handler;
  }

  public int getPort() {
    return server.getLocalPort();
  }

  @Override
  public void run() {
    while (true) {
      try (Socket client = server.accept();
          BufferedReader in = new BufferedReader(
              new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
          PrintWriter out = new PrintWriter(client.getOutputStream(), true,
              StandardCharsets.UTF_8)) {
        out.println(answer(in.readLine()));
      } catch (IOException e) {
        LOG.warn("Container start request failed", e);
      }
    }
  }

  private String answer(String request) {
    try {
      String[] fields = request.split(" ", 4);
      handler.startContainer(ContainerId.fromString(fields[0]), fields[1],
          Resource.newInstance(Integer.parseInt(fields[2])), fields[3]);
      return "OK";
    } catch (Exception e) {
      LOG.warn("Refused container start request: " + request, e);
      return "ERROR " + e;
    }
  }
}
