/*
 * Describes a view by its ID, the rendering types it supports and the layout constraints for each.
 */
package com.zenvotro.sharedlet;

// --------------------------------------------------------------------------
public interface SharedletViewInfo {
    public String             getID();
    public String[]           getSupportedRenderingTypes();
    public ViewConstraints    getConstraints(String renderingType);
}
