package com.zenvotro.naming;

/**
 * Thrown when a naming operation fails.
 */
public class NamingException extends Exception {
  /**
   * Checked; every Context operation declares it.
   */
  public NamingException(String s) {
    super(s);
  }
}
