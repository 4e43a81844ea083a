package com.zenvotro.gxo;

import java.io.Serializable;

/**
 * A message carrying a serializable object.
 */
public interface GMS_ObjectMessage extends GMS_Message {
  public Object getObject() throws GXO_Exception;
  /**
   * The parameter type requires a Serializable object.
   */
  public void setObject(Serializable object) throws GXO_Exception;
}
