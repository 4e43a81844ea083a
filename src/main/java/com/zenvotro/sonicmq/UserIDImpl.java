package com.zenvotro.sonicmq;

import com.zenvotro.concepts.UserID;

/**
 * UserID backed by an ID string; two UserIDs are equal when their IDs are.
 */
public class UserIDImpl implements UserID {
  private String m_id;

  public UserIDImpl(String id) {
    m_id = id;
  }

  public String getID() {
    return m_id;
  }

  public boolean equals(Object o) {
    // Matches any UserID with the same ID, whatever its class.
    return o instanceof UserID && m_id.equals(((UserID) o).getID());
  }

  public int hashCode() {
    // Hashes the same value equals compares, as hashed collections require.
    return m_id.hashCode();
  }

  public String toString() {
    return m_id;
  }
}
