package com.zenvotro.sharedlet.framework;

import com.zenvotro.naming.Context;
import com.zenvotro.naming.ContextManager;
import com.zenvotro.naming.NamingException;
import com.zenvotro.sharedlet.SharedletManager;
import com.zenvotro.sharedlet.SharedletView;
import com.zenvotro.sharedlet.SharedletViewManager;
import com.zenvotro.util.misc.LogManager;
import com.zenvotro.util.ui.ButtonManager;
import com.zenvotro.util.ui.ImageButton;
import com.zenvotro.util.ui.VerticalFlowLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;

/**
 * Represents a 'trapped' sharedlet control on the screen. It is drawn as a gray
 * pressable button; when pressed, it expands to the full-size of the control
 * view, and when pressed again goes back to its standard size.
 *
 */

class ControlViewContainer
    extends JPanel
    implements ActionListener {

  /**
   * True while only the title bar shows; false while the control rendering is added below it.
   */
  private boolean m_shrunk = true;
  private ImageButton m_barButton;
  private JComponent m_controlRendering;
  private JLabel m_nameLabel;
  private JLabel m_activateLabel;
  private int m_width;
  private VerticalFlowLayout m_layout;
  private DefaultLayoutService m_service;
  private SharedletViewManager m_viewManager;
  /**
   * Width is the assigned width minus this frame margin, e.g. 300 assigned gives 290.
   */
  private static int s_activateButtonWidth = 80;
  private static int s_bannerHeight = 34;
  private static int s_borderWidth = 2;
  private static int s_frameWidth = 10;
  private String m_sharedletMIME;
  private Dimension m_controlPreferred;
  private SharedletView m_view;

  ControlViewContainer(DefaultLayoutService s,
                       String label,
                       String sharedletMIME,
                       SharedletView view,
                       Component controlRendering,
                       int width) {
    // Set up some variables
    m_service = s;
    // The MIME type of the sharedlet container.
    m_sharedletMIME = sharedletMIME;

    try {
      // Look up the sharedlet manager
      Context ctx = ContextManager.getInitialContext();
      SharedletManager sm = (SharedletManager) ctx.lookup(
          "services/SharedletManager");
      // This is not used really but what the heck...
      m_viewManager = sm.getViewManager();
    }
    catch (NamingException e) {
      LogManager.err("ControlTrap", "Unable to locate sharedlet manager");
    }
    // The rendering must be a JComponent, or this cast throws; setBorder below needs it.
    m_controlRendering = (JComponent) controlRendering;
    m_view = view;
    // The width of the container is the width assigned minus the framing
    m_width = width - s_frameWidth;
    // Set the layout for the container
    m_layout = new VerticalFlowLayout(0, 2, 2, true, false);
    setLayout(m_layout);

    // Make the bar button
    m_barButton = new ImageButton(getClass());
    // Passive images first, then active ones; the last three slots are left null.
    String rsrc[] = {"sbar_left_passive.gif", "sbar_middle_passive.gif",
        "sbar_right_passive.gif", "sbar_left_active.gif", "sbar_middle_active.gif",
        "sbar_right_active.gif", null, null, null
    };

    // Now actually place the button
    ButtonManager.buildButton(this, m_barButton, rsrc, label, label, new Color[] {
                              Color.darkGray, Color.white, Color.lightGray
    }, new Color[] {
                              Color.gray, Color.gray, Color.gray},
                              1, new Font("arial",
        Font.BOLD, 14));
    try {
      m_barButton.addActionListener(this);
      add(m_barButton);
    }
    catch (Exception e) {
      LogManager.err("ControlContainer", "Unable to load title bar graphics", e);
    }

    // Figure out how big/small to make the control
    // Captured once here, before the etched border is set on the rendering.
    m_controlPreferred = m_controlRendering.getPreferredSize();

    // Show a frame around the inset control rendering
    Border border = BorderFactory.createEtchedBorder();
    m_controlRendering.setBorder(border);
    LogManager.log(5, "LayoutService",
                   "Control view for " + label + " at: " + m_controlPreferred);
  }

  public boolean isShrunk() {
    return m_shrunk;
  }

  /**
   * Goes through the button so actionPerformed also activates the other views of this MIME type.
   */
  public void expandView() {
    if (m_shrunk)
      m_barButton.doClick();
  }

  /**
   * Expands without notifying the layout service; a second call does nothing.
   */
  public void expandViewNoClick() {
    if (!m_shrunk)
      return;
    m_shrunk = false;
    // Appended last, so it sits under the bar button in the vertical flow.
    add(m_controlRendering, getComponentCount());
    m_barButton.setSelected(true);
    Container parent = getParent();
    // Unlike shrinking, this assumes the container already has a parent.
    parent.validate();
    // Keep the scroll position while the control pane is revalidated
    Point p = m_service.m_controlScrollPane.getViewport().getViewPosition();
    m_service.m_controlPaneTemp.revalidate();
    m_service.m_controlScrollPane.getViewport().setViewPosition(p);
    m_view.activate();
  }

  /**
   * Shrinks the control view
   */
  public void shrinkView() {
    // Only clicks when expanded, but the parent is validated either way.
    if (!m_shrunk)
      m_barButton.doClick();
    Container parent = getParent();
    if (parent != null)
      parent.validate();
  }

  /**
   * Collapses without notifying the layout service; a second call does nothing.
   */
  public void shrinkViewNoClick() {
    if (m_shrunk)
      return;
    m_shrunk = true;
    remove(m_controlRendering);
    m_barButton.setSelected(false);
    Container parent = getParent();
    if (parent != null) {
      parent.validate();
      // Keep the scroll position while the control pane is revalidated
      Point p = m_service.m_controlScrollPane.getViewport().getViewPosition();
      m_service.m_controlPaneTemp.revalidate();
      m_service.m_controlScrollPane.getViewport().setViewPosition(p);
    }
    // The view is deactivated even if the container has no parent.
    m_view.deactivate();
  }

  /**
   * Tells the service first, then toggles this container's own state.
   */
  public void actionPerformed(ActionEvent e) {
    if (m_shrunk) {
      m_service.activateViews(m_sharedletMIME, m_view);
      expandViewNoClick();
    }
    else {
      m_service.deactivateViews(m_sharedletMIME, m_view);
      shrinkViewNoClick();
    }
  }
}
