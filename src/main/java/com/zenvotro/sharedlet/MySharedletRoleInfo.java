/*
 * Holds one role's name, capability list, view names and moderatable element names as built by
 * SharedletRCUtil.setRole. The accessors return the stored objects themselves, so changes made to
 * them show through this info.
 */
package com.zenvotro.sharedlet;

import java.util.Vector;

class MySharedletRoleInfo implements SharedletRoleInfo {
  private Vector m_views;
  private CapabilityList m_capabilities;
  private String m_roleName;
  private Vector m_moderatable;

  MySharedletRoleInfo(String roleName, CapabilityList roleCapabilities, Vector views, Vector moderatable) {
    m_roleName = roleName;
    m_capabilities = roleCapabilities;
    m_views = views;
    m_moderatable = moderatable;
  }

  //
  // Basic property accessors
  public String getID() { return m_roleName; }
  public CapabilityList getRoleCapabilities() { return m_capabilities; }
  public Vector getRoleModeratableElements() { return m_moderatable; }
  public Vector getRoleViews() { return m_views; }
}
