package com.zenvotro.gxo;

/**
 * Thrown when the server refuses access to a stream.
 */
public class GXO_AccessDeniedException extends GXO_Exception {
  /**
   * A GXO_Exception, so code catching that also catches this.
   */
  public GXO_AccessDeniedException(String s) {
    super(s);
  }
}
