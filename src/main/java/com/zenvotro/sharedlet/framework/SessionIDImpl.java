package com.zenvotro.sharedlet.framework;

import com.zenvotro.concepts.SessionID;

/**
 * Implementation of SessionID backed by an ID string.
 */

public class SessionIDImpl implements SessionID
{
  /** My ID string. */
  private String m_sessionID;

  public SessionIDImpl(String id)
  {
    m_sessionID = id;
  }

  public String getID()
  {
    return m_sessionID;
  }

  /**
   * This overloads rather than overrides Object.equals, so equals(Object) and hash collections
   * still use identity.
   */
  public boolean equals(SessionID id)
  {
    if (id.getID().equals(m_sessionID))
    {
      return true;
    }
    else
    {
      return false;
    }
  }
}
