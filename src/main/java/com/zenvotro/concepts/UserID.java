package com.zenvotro.concepts;

import java.io.Serializable;

/**
 * Identifies a user.
 */
public interface UserID extends Serializable {
  /**
   * The string that DefaultCapabilitiesManager sends and compares as message property "id".
   */
  public String getID();
}
