// Stand-in for the utility library's file helper, under the names its callers use.
package com.blankj.utilcode.util;

import java.io.File;

public final class jlps59sw_2 {
  // Whether the file exists
  public static boolean gu〇a〇67p(String path) {
    return new File(path).exists();
  }

  // The file's length in bytes
  public static long lc〇ehooe(String path) {
    return new File(path).length();
  }

  // Deletes the file
  public static boolean aj〇〇1〇fo(String path) {
    return new File(path).delete();
  }
}
