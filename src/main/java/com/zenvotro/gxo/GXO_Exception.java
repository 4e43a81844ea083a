package com.zenvotro.gxo;

/**
 * Thrown when a message stream operation fails.
 */
public class GXO_Exception extends Exception {
  public GXO_Exception(String s) {
    super(s);
  }

  /**
   * Keeps the underlying failure as the cause.
   */
  public GXO_Exception(String s, Throwable cause) {
    super(s, cause);
  }
}
