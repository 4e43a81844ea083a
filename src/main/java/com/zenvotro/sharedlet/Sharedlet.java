package com.zenvotro.sharedlet;

import java.net.URL;

/**
 * A shared application: its views and session logics by ID, and the documents it loads.
 */
public interface Sharedlet {
  /**
   * Views and session logics are found by their string IDs.
   */
  public SharedletView getView(String viewID);
  public SharedletSessionLogic getSessionLogic(String logicID);
  public void loadDocument(URL url);
}
