/*
 * Places a container's visible children in one column, with m_hgap on both sides and m_vgap above,
 * between and below them. preferredLayoutSize sums their heights and takes the widest width.
 * layoutContainer reuses that total to shift the column by the spare height.
 */
package com.zenvotro.util.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Lays the visible components out top to bottom at their preferred heights. align places the
 * column: 0 top, 1 middle, 2 bottom. hfill stretches the components to the container's width;
 * vfill stretches the last one to the bottom.
 */
public class VerticalFlowLayout implements LayoutManager {
  private int m_align, m_hgap, m_vgap;
  private boolean m_hfill, m_vfill;

  public VerticalFlowLayout(int align, int hgap, int vgap, boolean hfill, boolean vfill) {
    m_align = align;
    m_hgap = hgap;
    m_vgap = vgap;
    m_hfill = hfill;
    m_vfill = vfill;
  }

  public void addLayoutComponent(String name, Component comp) {}

  public void removeLayoutComponent(Component comp) {}

  public Dimension preferredLayoutSize(Container parent) {
    Insets in = parent.getInsets();
    // Starting at one gap and adding a gap after each component gives n+1 gaps for n visible
    // components.
    Dimension size = new Dimension(0, m_vgap);
    Component[] components = parent.getComponents();
    for (int i = 0; i < components.length; i++) {
      Component c = components[i];
      if (c.isVisible()) {
        Dimension d = c.getPreferredSize();
        size.width = Math.max(size.width, d.width);
        size.height += d.height + m_vgap;
      }
    }
    return new Dimension(size.width + 2 * m_hgap + in.left + in.right, size.height + in.top + in.bottom);
  }

  public Dimension minimumLayoutSize(Container parent) {
    return preferredLayoutSize(parent);
  }

  public void layoutContainer(Container parent) {
    Insets in = parent.getInsets();
    int width = parent.getWidth() - in.left - in.right - 2 * m_hgap;
    int bottom = parent.getHeight() - in.bottom;
    int free = parent.getHeight() - preferredLayoutSize(parent).height;
    // The spare height times align over 2 places the column: with 40 pixels free, align 1 moves it
    // down 20 and align 2 down 40; vfill drops the shift, and so does a negative spare height.
    int y = in.top + m_vgap + (m_vfill ? 0 : Math.max(0, free) * m_align / 2);
    Component[] components = parent.getComponents();
    for (int i = 0; i < components.length; i++) {
      Component c = components[i];
      if (!c.isVisible()) continue;
      Dimension d = c.getPreferredSize();
      int w = m_hfill ? width : Math.min(d.width, width);
      // Only the component at the last index stretches, down to the bottom minus one gap, and
      // never below its preferred height.
      int h = m_vfill && i == components.length - 1 ? Math.max(d.height, bottom - m_vgap - y) : d.height;
      c.setBounds(in.left + m_hgap, y, w, h);
      y += h + m_vgap;
    }
  }
}
