// Stand-in for Hadoop's StringUtils: the comma-list split.
package org.apache.hadoop.util;

public class StringUtils {

  public static String[] split(String str) {
    return str.split(",");
  }
}
