package com.zenvotro.sharedlet;

import java.util.Vector;

/**
 * A role of a sharedlet: its capabilities, views and moderatable elements.
 */
public interface SharedletRoleInfo {
  public String getID();
  public CapabilityList getRoleCapabilities();
  /**
   * DefaultCapabilitiesManager copies this vector for each sharedlet whose role matches.
   */
  public Vector getRoleModeratableElements();
  public Vector getRoleViews();
}
