package com.zenvotro.sharedlet;

/**
 * Describes a session logic; the logic class is named like the info class without "Info".
 */
public interface SharedletSessionLogicInfo {
  /**
   * Renaming the info class also renames the logic class it resolves to.
   */
  public String getID();
}
