/*
 * Holds a token's name and a numeric ID that starts at 0 and can be set or incremented.
 */
package com.zenvotro.sharedlet.framework;

import com.zenvotro.sharedlet.Token;

/**
 * My internal implementation of Token
 */
public class TokenImpl implements Token
{
  private String m_name;
  private long m_id;

  public TokenImpl(String name)
  {
    m_name = name;
    m_id = 0;
  }

  public void incrementID()
  {
    m_id++;
  }

  public void setID(long id)
  {
    m_id = id;
  }

  public long getID()
  {
    return m_id;
  }

  public String getName()
  {
    return m_name;
  }

  /**
   * Renders as {name:id}; for example, a token named floor with ID 3 prints as {floor:3}.
   */
  public String toString()
  {
    return "{" + m_name + ":" + m_id + "}";
  }
}
