package com.zenvotro.util.misc;

/**
 * String helpers.
 */
public class StringUtil {
  /**
   * Returns the part of s after the last c, or s itself when it holds no c.
   */
  public static String lastSubstring(String s, char c) {
    // lastIndexOf gives -1 when there is no c, so substring(0) is all of s; "a/b/c" gives "c".
    return s.substring(s.lastIndexOf(c) + 1);
  }
}
