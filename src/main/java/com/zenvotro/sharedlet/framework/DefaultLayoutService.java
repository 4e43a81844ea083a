/*
 * Builds the main window in init and then places every loaded sharedlet view once, recording each
 * in a PlacedView; the list is not changed afterwards. Activation calls, by MIME type or by view,
 * walk that list and hand each match to show, which acts according to what the PlacedView holds: a
 * control container is expanded or shrunk, a free view's window is shown or hidden, centre views
 * form a stack whose latest entry is displayed, and other views simply toggle visibility. After
 * each change the window is laid out again and the view is activated or deactivated. init must run
 * before any other call, since the frame and panels it creates are used throughout.
 */
package com.zenvotro.sharedlet.framework;

import com.zenvotro.naming.ContextManager;
import com.zenvotro.sharedlet.JavaViewConstraints;
import com.zenvotro.sharedlet.LayoutService;
import com.zenvotro.sharedlet.LayoutServiceListener;
import com.zenvotro.sharedlet.SharedletInfo;
import com.zenvotro.sharedlet.SharedletManager;
import com.zenvotro.sharedlet.SharedletView;
import com.zenvotro.sharedlet.SharedletViewInfo;
import com.zenvotro.sharedlet.SharedletViewManager;
import com.zenvotro.sharedlet.ViewConstraints;
import com.zenvotro.util.misc.LogManager;
import com.zenvotro.util.ui.VerticalFlowLayout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

/**
 * The main window. Each view of each loaded sharedlet is placed in the region that its
 * "application/java" constraints name: the tool strip on top, the control list and the fixed
 * controls on the left, present and application views in the centre (a BlankPanel while none is
 * shown), and free views in windows of their own. A sharedlet's views show while it is active;
 * its control views show as bars that expand while it is active.
 */
public class DefaultLayoutService implements LayoutService {

  /**
   * Only constraints of this type are read, and the renderer of this type is cast to a Swing
   * Component.
   */
  private static final String s_renderingType = "application/java";
  /**
   * Width of the control region and of each control container.
   */
  private static final int s_controlWidth = 260;
  /**
   * Pixels moved by one click of a tool strip scroll button.
   */
  private static final int s_scrollStep = 40;

  /**
   * Scrolls the control list that holds one ControlViewContainer per control view.
   */
  JScrollPane m_controlScrollPane;
  JPanel m_controlPaneTemp;

  private JFrame m_frame;
  private JPanel m_toolRegion;
  private JPanel m_toolPane;
  private JPanel m_controlFixedPane;
  private JPanel m_centerPane;
  /**
   * Shown in the centre whenever no centre view is in the stack.
   */
  BlankPanel m_blankPanel;
  // The views placed, and the centre views shown, latest last
  private Vector m_placedViews = new Vector();
  /**
   * Components of the centre views currently shown; the last is displayed and the others wait
   * beneath it.
   */
  private Vector m_centerViews = new Vector();
  private Vector m_listeners = new Vector();

  // A view and where it is placed
  private static class PlacedView {
    String m_mime;
    String m_region;
    SharedletView m_view;
    Component m_component;
    ControlViewContainer m_container;
    JDialog m_window;
  }

  public void init() throws Exception {
    m_frame = new JFrame("Zenvotro");
    // Closing the main window ends the whole program.
    m_frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    Container content = m_frame.getContentPane();

    // The tool strip, scrolled by a button on each side
    m_toolPane = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 2));
    // A bare viewport with no scroll bars; only the two buttons move it.
    final JViewport toolViewport = new JViewport();
    toolViewport.setView(m_toolPane);
    ScrollButton left = new ScrollButton("scrollLeft.gif");
    ScrollButton right = new ScrollButton("scrollRight.gif");
    left.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        scrollTools(toolViewport, -s_scrollStep);
      }
    });
    right.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        scrollTools(toolViewport, s_scrollStep);
      }
    });
    m_toolRegion = new JPanel(new BorderLayout());
    m_toolRegion.add(left, BorderLayout.WEST);
    m_toolRegion.add(toolViewport, BorderLayout.CENTER);
    m_toolRegion.add(right, BorderLayout.EAST);
    content.add(m_toolRegion, BorderLayout.NORTH);

    // The control list, with the fixed controls above it
    m_controlPaneTemp = new JPanel(new VerticalFlowLayout(0, 2, 2, true, false));
    m_controlScrollPane = new JScrollPane(m_controlPaneTemp,
        JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    m_controlFixedPane = new JPanel(new VerticalFlowLayout(0, 2, 2, true, false));
    JPanel controlRegion = new JPanel(new BorderLayout());
    // BorderLayout.WEST uses only the preferred width, so 260 pixels wide and stretched to the
    // frame's height.
    controlRegion.setPreferredSize(new Dimension(s_controlWidth, 0));
    controlRegion.add(m_controlFixedPane, BorderLayout.NORTH);
    controlRegion.add(m_controlScrollPane, BorderLayout.CENTER);
    content.add(controlRegion, BorderLayout.WEST);

    m_centerPane = new JPanel(new BorderLayout());
    m_blankPanel = new BlankPanel();
    m_centerPane.add(m_blankPanel, BorderLayout.CENTER);
    content.add(m_centerPane, BorderLayout.CENTER);

    // Views are placed before the frame is shown, so they are present in its first layout.
    placeViews();
    m_frame.setSize(1024, 768);
    m_frame.setVisible(true);
  }

  private void scrollTools(JViewport viewport, int dx) {
    // Clamps to [0, max]: with a 500 px strip in a 300 px viewport max is 200, so 180 + 40 stops
    // at 200 and 20 − 40 stops at 0; a strip narrower than the viewport gives max 0 and never
    // scrolls.
    int max = Math.max(0, m_toolPane.getWidth() - viewport.getWidth());
    int x = Math.min(max, Math.max(0, viewport.getViewPosition().x + dx));
    viewport.setViewPosition(new Point(x, 0));
  }

  // Places every view of every loaded sharedlet whose Java constraints name a region
  private void placeViews() throws Exception {
    // A failed lookup ends init with the exception.
    SharedletManager sm = (SharedletManager) ContextManager.getInitialContext().lookup("services/SharedletManager");
    SharedletViewManager viewManager = sm.getViewManager();
    // Without a view manager no view is placed, but the frame still appears with empty regions.
    if (viewManager == null)
      return;
    for (Enumeration infos = sm.getSharedletInfos().elements(); infos.hasMoreElements(); ) {
      SharedletInfo info = (SharedletInfo) infos.nextElement();
      for (Enumeration e = info.getViewInfos().elements(); e.hasMoreElements(); ) {
        SharedletViewInfo viewInfo = (SharedletViewInfo) e.nextElement();
        ViewConstraints constraints = viewInfo.getConstraints(s_renderingType);
        SharedletView view = viewManager.getView(viewInfo);
        // Views without Java constraints, null included, or without a view instance are skipped
        // and never placed.
        if (!(constraints instanceof JavaViewConstraints) || view == null)
          continue;
        PlacedView placed = new PlacedView();
        placed.m_mime = info.getMIMEType();
        placed.m_region = ((JavaViewConstraints) constraints).getProperty("region");
        placed.m_view = view;
        // For "application/java" the renderer is the Swing component itself, which makes this cast
        // hold.
        placed.m_component = (Component) view.getRenderer(s_renderingType);
        place(placed, info, (JavaViewConstraints) constraints);
        m_placedViews.addElement(placed);
        LogManager.log(5, "LayoutService", "Placed view " + viewInfo.getID() + " in " + placed.m_region);
      }
    }
  }

  private void place(PlacedView placed, SharedletInfo info, JavaViewConstraints constraints) {
    // The constraint's preferred size is applied before the component is added, so its region's
    // layout honours it.
    if (constraints.getPreferredSize() != null)
      placed.m_component.setPreferredSize(constraints.getPreferredSize());
    // Control views live inside a container that shows them as a bar; the early return keeps them
    // visible.
    if (placed.m_region.equals(JavaViewConstraints.VIEWREGION_CONTROL)) {
      placed.m_container = new ControlViewContainer(this, info.getDescription(), placed.m_mime,
          placed.m_view, placed.m_component, s_controlWidth);
      m_controlPaneTemp.add(placed.m_container);
      return;
    }
    // All other views start hidden; presentation and application views are not added anywhere
    // here, only to the centre stack by show, and views of an unknown region stay hidden and
    // detached.
    placed.m_component.setVisible(false);
    if (placed.m_region.equals(JavaViewConstraints.VIEWREGION_TOOL)) {
      m_toolPane.add(placed.m_component);
    }
    else if (placed.m_region.equals(JavaViewConstraints.VIEWREGION_CONTROL_FIXED)) {
      m_controlFixedPane.add(placed.m_component);
    }
    else if (placed.m_region.equals(JavaViewConstraints.VIEWREGION_FREEFORM)) {
      // A free view's component is visible inside its window, but the window itself stays hidden
      // until show.
      placed.m_component.setVisible(true);
      placed.m_window = new JDialog(m_frame, info.getDescription());
      placed.m_window.getContentPane().add(placed.m_component);
      // A location is set only when both x and y are given; a non-numeric value makes parseInt
      // throw NumberFormatException.
      if (constraints.getProperty("x") != null && constraints.getProperty("y") != null)
        placed.m_window.setLocation(Integer.parseInt(constraints.getProperty("x")),
                                    Integer.parseInt(constraints.getProperty("y")));
      placed.m_window.pack();
    }
  }

  private boolean inCenter(PlacedView placed) {
    return placed.m_region.equals(JavaViewConstraints.VIEWREGION_PRESENTATION)
        || placed.m_region.equals(JavaViewConstraints.VIEWREGION_APPLICATION);
  }

  /**
   * The view's own activate or deactivate runs after the window changes, even when it was already
   * in that state.
   */
  private void show(PlacedView placed, boolean visible) {
    if (placed.m_container != null) {
      if (visible)
        placed.m_container.expandViewNoClick();
      else
        placed.m_container.shrinkViewNoClick();
      return;
    }
    if (placed.m_window != null) {
      placed.m_window.setVisible(visible);
    }
    else if (inCenter(placed)) {
      // Removing before adding moves a reshown view to the top: show A, show B and B is displayed;
      // hide B and A returns; hide A and the BlankPanel returns.
      m_centerViews.removeElement(placed.m_component);
      if (visible)
        m_centerViews.addElement(placed.m_component);
      // Only the top component stays attached; the others remain in m_centerViews and come back
      // when those above them are hidden.
      m_centerPane.removeAll();
      Component shown = m_centerViews.isEmpty() ? m_blankPanel : (Component) m_centerViews.lastElement();
      // Needed because place hid every centre component.
      shown.setVisible(true);
      m_centerPane.add(shown, BorderLayout.CENTER);
    }
    else {
      placed.m_component.setVisible(visible);
    }
    // Lays the content pane out again after panels were added, removed or resized.
    m_frame.getContentPane().validate();
    m_frame.repaint();
    if (visible)
      placed.m_view.activate();
    else
      placed.m_view.deactivate();
  }

  public void activateViews(String mime) {
    activateViews(mime, null);
  }

  public void deactivateViews(String mime) {
    deactivateViews(mime, null);
  }

  /**
   * Shows and activates the views of the sharedlet, all but the given one.
   */
  public void activateViews(String mime, SharedletView except) {
    showViews(mime, except, true);
  }

  /**
   * Hides and deactivates the views of the sharedlet, all but the given one.
   */
  public void deactivateViews(String mime, SharedletView except) {
    showViews(mime, except, false);
  }

  /**
   * The exception is compared by identity; a null except leaves every view of the type included.
   */
  private void showViews(String mime, SharedletView except, boolean visible) {
    for (Enumeration e = m_placedViews.elements(); e.hasMoreElements(); ) {
      PlacedView placed = (PlacedView) e.nextElement();
      if (placed.m_mime.equals(mime) && placed.m_view != except)
        show(placed, visible);
    }
  }

  public void activateView(SharedletView view) {
    showView(view, true);
  }

  public void deactivateView(SharedletView view) {
    showView(view, false);
  }

  private void showView(SharedletView view, boolean visible) {
    for (Enumeration e = m_placedViews.elements(); e.hasMoreElements(); ) {
      PlacedView placed = (PlacedView) e.nextElement();
      // Compared by identity; a view placed more than once is shown or hidden in each of its
      // places.
      if (placed.m_view == view)
        show(placed, visible);
    }
  }

  public String[] getSupportedRegions() {
    // Returns a new array on each call.
    return new String[] {
        JavaViewConstraints.VIEWREGION_TOOL, JavaViewConstraints.VIEWREGION_CONTROL,
        JavaViewConstraints.VIEWREGION_CONTROL_FIXED, JavaViewConstraints.VIEWREGION_PRESENTATION,
        JavaViewConstraints.VIEWREGION_APPLICATION, JavaViewConstraints.VIEWREGION_FREEFORM};
  }

  // The panel of a region; null for the free region and unknown ones
  private Component regionPanel(String region) {
    // Returns each region's outer component: the whole tool strip with its buttons, and the
    // control list's scroll pane rather than the list inside it.
    if (region.equals(JavaViewConstraints.VIEWREGION_TOOL))
      return m_toolRegion;
    if (region.equals(JavaViewConstraints.VIEWREGION_CONTROL))
      return m_controlScrollPane;
    if (region.equals(JavaViewConstraints.VIEWREGION_CONTROL_FIXED))
      return m_controlFixedPane;
    if (region.equals(JavaViewConstraints.VIEWREGION_PRESENTATION)
        || region.equals(JavaViewConstraints.VIEWREGION_APPLICATION))
      return m_centerPane;
    return null;
  }

  /**
   * The region's position within the main window; the free region is the screen.
   */
  public Point getRegionPosition(String region) {
    if (region.equals(JavaViewConstraints.VIEWREGION_FREEFORM))
      return new Point(0, 0);
    Component panel = regionPanel(region);
    // The panel's location is converted from its parent's coordinates to the content pane's; an
    // unknown region gives null.
    return panel == null ? null : SwingUtilities.convertPoint(panel.getParent(), panel.getLocation(), m_frame.getContentPane());
  }

  public Dimension getRegionDimension(String region) {
    // The free region spans the whole screen.
    if (region.equals(JavaViewConstraints.VIEWREGION_FREEFORM))
      return Toolkit.getDefaultToolkit().getScreenSize();
    Component panel = regionPanel(region);
    return panel == null ? null : panel.getSize();
  }

  public void addLayoutListener(LayoutServiceListener listener) {
    m_listeners.addElement(listener);
  }

  public void removeLayoutListener(LayoutServiceListener listener) {
    m_listeners.removeElement(listener);
  }

  public void suspend() {}

  public void resume() {}

  // Disposes later on the event thread, which may be waiting for the program to end; only what
  // init created
  public void shutdown() {
    // Nothing to dispose when init never created the frame.
    if (m_frame == null)
      return;
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        for (Enumeration e = m_placedViews.elements(); e.hasMoreElements(); ) {
          PlacedView placed = (PlacedView) e.nextElement();
          // Free views' windows are disposed before the main frame they belong to.
          if (placed.m_window != null)
            placed.m_window.dispose();
        }
        m_frame.dispose();
      }
    });
  }
}
