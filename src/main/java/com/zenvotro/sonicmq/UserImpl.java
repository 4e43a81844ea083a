/*
 * Holds a user's names, UserID and a table of string properties. Equality and hash use only the
 * UserID, so two objects with different names but the same ID are equal.
 */
package com.zenvotro.sonicmq;

import com.zenvotro.concepts.User;
import com.zenvotro.concepts.UserID;

import java.util.Hashtable;

/**
 * User with a first and last name; two users are equal when their UserIDs are.
 */
public class UserImpl implements User {
  private String m_firstName;
  private String m_lastName;
  private UserID m_userID;
  private Hashtable m_properties = new Hashtable();

  public UserImpl(String firstName, String lastName, UserID userID) {
    m_firstName = firstName;
    m_lastName = lastName;
    m_userID = userID;
  }

  public UserID getUserID() {
    return m_userID;
  }

  public String getProperty(String name) {
    return (String) m_properties.get(name);
  }

  public void setProperty(String name, String value) {
    m_properties.put(name, value);
  }

  public boolean equals(Object o) {
    return o instanceof User && m_userID.equals(((User) o).getUserID());
  }

  public int hashCode() {
    return m_userID.hashCode();
  }

  public String toString() {
    // Prints the first name, then the last name, then the ID's toString in parentheses.
    return m_firstName + " " + m_lastName + " (" + m_userID + ")";
  }
}
