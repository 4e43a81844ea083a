package com.zenvotro.sharedlet;

import com.zenvotro.concepts.UserID;

import java.util.Vector;

/**
 * Service for querying and remotely administering role-based capabilities; the remote calls take a
 * target UserID and may throw PermissionDeniedException.
 */
public interface CapabilitiesManager extends SharedletService {
  // The modes at which remote administration can occur
  public static short SLAVE_MODE = 0;
  /**
   * The mode constants are plain static shorts, not final, so any code can reassign them; compare
   * against the fields rather than literal values.
   */
  public static short MODERATOR_MODE = 1;
  public static short MASTER_MODE = 2;

  // Add and remove listeners for capability changes
  public void addCapabilityListener (CapabilityListener cl);
  public void removeCapabilityListener (CapabilityListener cl);

  // Retrieve information about the roles for this sharedlet
  public Vector getApplicationRoles();

  // Retrieve/set the current application role for the local user
  public String getCurrentApplicationRole();
  public void setRemoteApplicationRole(UserID uid, String role) throws PermissionDeniedException;
  public String getRemoteApplicationRole(UserID uid) throws PermissionDeniedException;

  // Retrieve the role information for this sharedlet
  public String getRole (String mime);

  // Retrieve information regarding this user's used role capabilities
  public boolean isCapable (String c, String mime);
  public boolean isRemoteCapable(String c, String mime, UserID uid) throws PermissionDeniedException;

  // set up and depose moderators for this sharedlet
  public boolean isLocalModeratable(String name, String mime);
  public boolean isRemoteModeratable(String name, String mime, UserID uid) throws PermissionDeniedException;
  /**
   * Takes one of SLAVE_MODE, MODERATOR_MODE or MASTER_MODE as its mode argument.
   */
  public void setRemoteMode(short mode, UserID uid) throws PermissionDeniedException;
  public void enableRemoteModeratable(String name, String mime, UserID uid) throws PermissionDeniedException;
  public void disableRemoteModeratable(String name, String mime, UserID uid) throws PermissionDeniedException;

  // Functions to change the local user's capabilities in response to
  // remote administration
  public void enableCapability(String name, String mime) throws PermissionDeniedException;
  public void disableCapability(String name, String mime) throws PermissionDeniedException;
  /**
   * Returns the moderatable elements for the sharedlet of the given MIME type, as a Vector.
   */
  public Vector getModeratableElements(String mime);
  }
