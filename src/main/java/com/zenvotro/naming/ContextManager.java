package com.zenvotro.naming;

/**
 * Holds the initial context; the static methods act on the current manager.
 */
public class ContextManager {
  /**
   * The static methods act on whichever manager is current.
   */
  private static ContextManager s_current = new ContextManager();

  private Context m_initialContext;

  public ContextManager() {
  }

  /**
   * Replacing the manager drops the initial context held by the previous one.
   */
  public static void setContextManager(ContextManager manager) {
    s_current = manager;
  }

  public static void setInitialContext(Context context) {
    s_current.m_initialContext = context;
  }

  /**
   * Null until setInitialContext has run on the current manager.
   */
  public static Context getInitialContext() {
    return s_current.m_initialContext;
  }
}
