package com.zenvotro.sharedlet;

import com.zenvotro.concepts.UserID;

import java.util.EventListener;

/**
 * Told when the local role or a capability changes, locally or for a remote user.
 */
public interface CapabilityListener extends EventListener {
  public void roleChanged(String roleName);
  /**
   * Gives only the capability name, not the MIME type it changed for.
   */
  public void capabilityChanged(String capability, boolean enabled);
  public void remoteCapabilityChanged(String capability, boolean enabled, UserID userid);
}
