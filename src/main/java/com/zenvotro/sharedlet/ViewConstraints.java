package com.zenvotro.sharedlet;

import java.awt.Dimension;

/**
 * Layout constraints of a view for one rendering format.
 */
public abstract class ViewConstraints {
  private Dimension m_preferredSize;

  public void setPreferredSize(Dimension size) {
    m_preferredSize = size;
  }

  /**
   * Null when unset; the layout service then leaves the component's own preferred size.
   */
  public Dimension getPreferredSize() {
    return m_preferredSize;
  }

  /**
   * Selects the rendering type, such as "application/java", these constraints apply to.
   */
  public abstract String getFormatType();
}
