/*
 * Central registry of sharedlet types: lists the types and their infos, creates instances by MIME
 * type, maps between instances and infos both ways, and hands out the shared view and logic
 * managers.
 */
package com.zenvotro.sharedlet;

import java.util.Vector;

// -------------------------------------------------------------------------
public interface SharedletManager extends SharedletService {
    public Vector getSharedletTypes();
    public Vector getSharedletInfos();
    public Sharedlet newInstance(String mimeType);
    public SharedletInfo getInfo(String mimeType);
    public Sharedlet getSharedlet(SharedletInfo info);
    public SharedletInfo getInfo(Sharedlet sharedlet);
    public SharedletViewManager getViewManager();
    public SharedletLogicManager getLogicManager();
}
