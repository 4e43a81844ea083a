/*
 * Builds a sharedlet's role and capability setup from comma-separated strings: the declared
 * capability names, moderatable elements with their capabilities, and roles with their
 * capabilities, views and moderatable elements. Each setter splits on commas and stores the parts
 * in tables keyed by name, and the public getters read them back. setCapabilities has to run
 * before setModeratable, because a moderatable's capabilities are checked against the declared
 * list at that moment, and unknown ones only produce a warning.
 */
package com.zenvotro.sharedlet;

import com.zenvotro.util.misc.LogManager;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class SharedletRCUtil {
  /**
   * Roles in insertion order; a role set twice appears twice here, while the per-role tables keep
   * only the last setting.
   */
  private Vector m_roles = new Vector();
  private Hashtable m_role2views         = new Hashtable();
  private Hashtable m_role2capabilities  = new Hashtable();
  private Hashtable m_role2moderatables  = new Hashtable();
  /**
   * Maps a moderatable name to its info; setting the same name again replaces the earlier entry.
   */
  private Hashtable m_moderatables       = new Hashtable();
  private Vector m_capabilities          = new Vector();

  //
  // Moderatable information
  protected void setModeratable(String name, String capabilities) {    
    // StringTokenizer drops empty tokens but keeps spaces, so "draw,,erase" gives two
    // capabilities, while "draw, erase" gives " erase" with a leading space, which then fails the
    // check below.
    StringTokenizer st = new StringTokenizer(capabilities, ",");
    Vector v = new Vector();
    
    while(st.hasMoreTokens()) {
      String capability = st.nextToken();
      v.addElement(capability);
      
      // An unknown capability is still kept; the check only logs a warning.
      if (!m_capabilities.contains(capability)) {
	LogManager.warn("SharedletInfo", "capability '" + capability + "' not a valid capability for this sharedlet");
      }
    }
    ModeratableElementInfo info = new MyModeratableInfo(name, v);    
    
    m_moderatables.put(name, info);
  }

  //
  // Role information
  protected void setRole(String roleName, String capabilities, String views) {
    // The empty string splits into no tokens, so the role gets an empty moderatable Vector.
    setRole(roleName, capabilities, views, "");
  }

  protected void setRole(String roleName, String capabilities, String views, String moderatableElements) {
    // Each helper also stores its result in its own per-role table under roleName, so those tables
    // and the role info share the same objects.
    CapabilityList roleCapabilities = initRoleCapabilities(roleName,capabilities);
    Vector roleViews = initViews(roleName, views);
    Vector roleModeratableElements = initModeratableElements(roleName, moderatableElements);

    m_roles.addElement(new MySharedletRoleInfo(roleName, roleCapabilities, roleViews,
                                               roleModeratableElements));
  }

  //
  // Capability information
  protected void setCapabilities(String capabilities) {
    StringTokenizer st = new StringTokenizer(capabilities, ",");
    
    while(st.hasMoreTokens()) {
      String capability = st.nextToken();
      m_capabilities.addElement(capability);
    }
  }

  /**
   * Uses CapabilityList's protected no-argument constructor, which is reachable here because both
   * classes are in the same package.
   */
  private CapabilityList initRoleCapabilities(String role, String c) {
    StringTokenizer st = new StringTokenizer(c, ",");
    CapabilityList cl = new CapabilityList();

    while(st.hasMoreTokens()) {
      String capability = st.nextToken();
      cl.addCapability(capability);
    }
    m_role2capabilities.put(role, cl);
    return cl;
  }

  private Vector initViews(String role, String views) {
    StringTokenizer st = new StringTokenizer(views, ",");
    Vector v = new Vector();

    while(st.hasMoreTokens()) {
      String view = st.nextToken();
      v.addElement(view);
    }
    m_role2views.put(role, v);
    return v;
  }

  private Vector initModeratableElements(String role, String mes) {
    StringTokenizer st = new StringTokenizer(mes, ",");
    Vector v = new Vector();

    while(st.hasMoreTokens()) {
      String me = st.nextToken();
      v.addElement(me);
    }
    m_role2moderatables.put(role, v);
    return v;
  }

  /**
   * Copies into a new Vector, so callers can change the result without touching the table; the
   * order is the Hashtable's and is not fixed.
   */
  public Vector getModeratableInfos() {
    Vector v = new Vector();
    Enumeration e = m_moderatables.elements();

    while(e.hasMoreElements()) {
      v.addElement(e.nextElement());
    }
    
    return v;
  }
  
  public ModeratableElementInfo getModeratableInfo(String moderatable) {
    return (ModeratableElementInfo) m_moderatables.get(moderatable);
  }

  /**
   * Role names are taken from the capability table's keys, so duplicates collapse and the order is
   * not fixed, unlike getRoleInfos.
   */
  public Vector getRoles () {
    Vector v = new Vector();
    Enumeration e = m_role2capabilities.keys();

    while(e.hasMoreElements()) {
      v.addElement(e.nextElement());
    }
    return v;
  }

  public Vector getRoleInfos () {
    // Returns the internal Vector itself, not a copy.
    return m_roles;
  }

  public Vector getRoleViews(String role) {
    Vector v = (Vector) m_role2views.get(role);
    
    // An unknown role gives a new empty Vector rather than null.
    if (v == null) {
      return new Vector();
    }

    return v;
  }

  public Vector getCapabilities() {
    // Also the internal Vector; names repeated across setCapabilities calls are kept as
    // duplicates.
    return m_capabilities;
  }
}
