package com.zenvotro.sharedlet;

/**
 * Thrown when an action has insufficient permission;
 * For example, if a user tries to perform an action or request from the services
 * for which he does not have capabilities necessary to perform the
 * action or request.
 */


public class PermissionDeniedException extends Exception {
  /**
   * Carries a detail message; the no-argument form leaves it null.
   */
  public PermissionDeniedException(String s) {
    super (s);
  }

  public PermissionDeniedException() {
    super();
  }
}
