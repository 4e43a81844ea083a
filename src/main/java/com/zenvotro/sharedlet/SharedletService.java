package com.zenvotro.sharedlet;

/**
 * A service of the framework, bound under "services/" by the name of its interface.
 */
public interface SharedletService {
  /**
   * May throw; services find each other under "services/" in the initial context.
   */
  public void init() throws Exception;
  public void suspend();
  public void resume();
  public void shutdown();
}
