package com.zenvotro.concepts;

import java.io.Serializable;

/**
 * A participant of a meeting, identified by its UserID and carrying named properties such as
 * "role".
 */
public interface User extends Serializable {
  /**
   * The identity of this participant; properties such as "role" are separate from it.
   */
  public UserID getUserID();
  public String getProperty(String name);
  public void setProperty(String name, String value);
}
