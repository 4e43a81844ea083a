/*
 * Converts between views and their descriptors, finds the owning sharedlet from either one, and
 * lists views by rendering type.
 */
package com.zenvotro.sharedlet;

import java.util.Vector;

public interface SharedletViewManager {
    public Vector              getViews(String renderingType);
    public Sharedlet           getSharedlet(SharedletView view);
    public Sharedlet           getSharedlet(SharedletViewInfo view);
    public SharedletViewInfo   getViewInfo(SharedletView view);
    public SharedletView       getView(SharedletViewInfo viewInfo);
}
