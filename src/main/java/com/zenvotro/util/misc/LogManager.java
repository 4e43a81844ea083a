package com.zenvotro.util.misc;

/**
 * Logging by tag. A message of level n shows when n is at most the level set; warnings and errors
 * always show.
 */
public class LogManager {
  /**
   * The default 0 hides every log call, including the level-free log, which uses level 1.
   */
  private static int s_level = 0;

  public static void setLevel(int level) {
    s_level = level;
  }

  public static void log(String tag, String msg) {
    log(1, tag, msg);
  }

  public static void log(int level, String tag, String msg) {
    if (level <= s_level) {
      System.out.println("[" + tag + "] " + msg);
    }
  }

  /**
   * Warnings and errors ignore the level.
   */
  public static void warn(String tag, String msg) {
    System.err.println("[" + tag + "] WARNING: " + msg);
  }

  public static void err(String tag, String msg) {
    System.err.println("[" + tag + "] ERROR: " + msg);
  }

  public static void err(String tag, String msg, Throwable t) {
    err(tag, msg + ": " + t);
  }
}
