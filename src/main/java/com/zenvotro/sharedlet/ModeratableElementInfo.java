package com.zenvotro.sharedlet;

import java.util.Vector;

//
// Information about a moderatable element of a sharedlet
//
public interface ModeratableElementInfo {
  /**
   * Name of the moderatable element together with its capability names.
   */
  public String getName();
  public Vector getCapabilities();
}
