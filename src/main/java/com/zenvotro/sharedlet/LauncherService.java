package com.zenvotro.sharedlet;

import java.net.URL;

/**
  This service allows a sharedlet to launch applications and 
  documents dynamically.
 */
public interface LauncherService extends SharedletService
{
  /**
   * Launches the resource obtained through url
   */
  public boolean launch (URL url) throws PermissionDeniedException;
}
