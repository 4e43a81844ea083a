/*
 * Turns session-logic descriptors into live logic objects, and lists logics by type.
 */
package com.zenvotro.sharedlet;

import java.util.Vector;

public interface SharedletLogicManager {
  public SharedletSessionLogic getLogic(SharedletSessionLogicInfo logicInfo);
  public Vector getSessionLogics(String logicType);
}
