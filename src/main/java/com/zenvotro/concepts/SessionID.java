package com.zenvotro.concepts;

/**
 * Identifies a session (a meeting).
 */
public interface SessionID {
  /**
   * The ID as a string; sessions are told apart by it.
   */
  public String getID();
  /**
   * An overload taking a SessionID; it does not override Object.equals(Object).
   */
  public boolean equals(SessionID id);
}
