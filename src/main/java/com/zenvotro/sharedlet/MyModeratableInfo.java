package com.zenvotro.sharedlet;

import java.util.Vector;

/**
 * Holder for one moderatable element and its capability names.
 */
class MyModeratableInfo implements ModeratableElementInfo {
  private String m_name;
  private Vector m_capabilities;

  /**
   * Keeps the given vector itself, so later changes to it show through getCapabilities.
   */
  MyModeratableInfo(String name, Vector capabilities) {
    m_name = name;
    m_capabilities = capabilities;
  }

  public String getName() { return m_name; }
  public Vector getCapabilities() { return m_capabilities; }
}
