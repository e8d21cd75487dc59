// Stand-in for Hadoop's FileUtil: the write-permission check.
package org.apache.hadoop.fs;

import java.io.File;

public class FileUtil {

  public static boolean canWrite(File f) {
    return f.canWrite();
  }
}
