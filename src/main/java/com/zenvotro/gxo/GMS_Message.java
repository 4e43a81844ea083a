/*
 * A message that is addressed and read through named properties and can be given a priority; every
 * call may throw GXO_Exception.
 */
package com.zenvotro.gxo;

/**
 * A message with named properties.
 */
public interface GMS_Message {
  public Object getProperty(String name) throws GXO_Exception;
  public void setProperty(String name, Object value) throws GXO_Exception;
  public void setPriority(long priority) throws GXO_Exception;
}
