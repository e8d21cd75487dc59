// Stand-in for YARN's ContainerId: a container id in its text form.
package org.apache.hadoop.yarn.api.records;

import java.util.regex.Pattern;

public final class ContainerId {

  private static final Pattern FORMAT = Pattern.compile("container(_e\\d+)?_\\d+_\\d+_\\d+_\\d+");

  private final String id;

  private ContainerId(String id) {
    this.id = id;
  }

  public static ContainerId fromString(String id) {
    if (!FORMAT.matcher(id).matches()) {
      throw new IllegalArgumentException("Invalid ContainerId: " + id);
    }
    return new ContainerId(id);
  }

  @Override
  public String toString() {
    return id;
  }

  @Override
  public boolean equals(Object other) {
    // Compares the raw text, so ids padded differently are unequal here, unlike YARN's parsed ids.
    return other instanceof ContainerId && id.equals(((ContainerId) other).id);
  }

  @Override
  public int hashCode() {
    return id.hashCode();
  }
}
