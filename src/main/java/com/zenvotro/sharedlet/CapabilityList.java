/*
 * Keeps a set of capability names as keys of a Hashtable whose values are always empty strings, so
 * membership is just key presence and add/enable (and remove/disable) do the same thing.
 */
package com.zenvotro.sharedlet;

import java.util.Enumeration;
import java.util.Hashtable;

public class CapabilityList {

  private Hashtable m_capabilities = new Hashtable();

  // Constructors
  public CapabilityList(CapabilityList cs) {
    m_capabilities = new Hashtable();
    Enumeration ckeys = cs.m_capabilities.keys();
    while(ckeys.hasMoreElements()) {
      m_capabilities.put(ckeys.nextElement(), "");
    }
   }
  protected CapabilityList() {}

  // Capability API functions

  public void addCapability (String c) {
    m_capabilities.put(c, "");
  }
  public void removeCapability (String c) {
    m_capabilities.remove(c);
  }
  public void enableCapability (String c) {
    m_capabilities.put(c, "");
  }
  public void disableCapability (String c) {
    m_capabilities.remove(c);
  }
  public Enumeration getCapabilities () {
    return m_capabilities.keys();
  }
  /**
   * Adding a name twice still leaves one entry, so one remove makes it incapable again.
   */
  public boolean isCapableOf(String c) {
    return m_capabilities.get(c) != null;
  }

}
