/*
 * Adds a text body to a message; command values and query answers travel in it.
 */
package com.zenvotro.gxo;

/**
 * A message carrying text.
 */
public interface GMS_TextMessage extends GMS_Message {
  public String getText() throws GXO_Exception;
  public void setText(String text) throws GXO_Exception;
}
