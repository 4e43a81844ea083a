/*
 * A view that can be activated, deactivated and asked for a renderer per rendering type.
 */
package com.zenvotro.sharedlet;

// --------------------------------------------------------------------------
public interface SharedletView {
    public void activate();
    public void deactivate();
    public SharedletViewRenderer getRenderer(String renderingType);
}
