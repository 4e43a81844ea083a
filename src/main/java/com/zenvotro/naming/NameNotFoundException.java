package com.zenvotro.naming;

/**
 * Thrown when a name is not bound.
 */
public class NameNotFoundException extends NamingException {
  /**
   * A NamingException, so code catching that also catches this.
   */
  public NameNotFoundException(String s) {
    super(s);
  }
}
