package com.zenvotro.sharedlet;

/**
 * Renders a view for one rendering type; for "application/java" the renderer is the Swing
 * component itself.
 */
public interface SharedletViewRenderer {
}
