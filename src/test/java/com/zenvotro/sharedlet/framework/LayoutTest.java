/*
 * Builds a layout service over a sharedlet manager that has loaded Draw, then checks how Draw's
 * control, present and free views are placed and switched. Activating or deactivating Draw,
 * through the service or by expanding and shrinking its control container, should flip the views'
 * m_active flags, whether their renderers are showing, and the blank panel shown when nothing is
 * active. Region queries are checked for relative position, size, an alias and unknown names.
 */
package com.zenvotro.sharedlet.framework;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenvotro.naming.Context;
import com.zenvotro.sharedlet.Sharedlet;

import java.awt.Point;
import java.io.File;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testlet.Testlet;

class LayoutTest {
  @TempDir
  File dir;
  DefaultLayoutService layout;
  ControlViewContainer container;
  Testlet.TestView control;
  Testlet.TestView present;
  Testlet.TestView free;

  @BeforeEach
  void startLayout() throws Exception {
    TestSupport.sharedletJar(dir, "draw.jar", "Testlet$DrawInfo");
    Context context = TestSupport.client("system.repositoryroot", dir.getPath());
    DefaultSharedletManager sharedlets = new DefaultSharedletManager(false);
    sharedlets.init();
    // The manager is bound under "services/SharedletManager" before the layout service is created
    // and initialised.
    context.bind("services/SharedletManager", sharedlets);
    layout = new DefaultLayoutService();
    layout.init();
    Sharedlet draw = (Sharedlet) context.lookup("sharedlets/" + Testlet.DRAW + "/sharedlet");
    control = (Testlet.TestView) draw.getView("control");
    present = (Testlet.TestView) draw.getView("present");
    free = (Testlet.TestView) draw.getView("free");
    // Its constraints name the free region only, with no x and y
    assertTrue(SwingUtilities.getWindowAncestor(free.m_renderer) instanceof JDialog);
    // Only Draw is loaded, so exactly one control container is expected in the control pane.
    assertEquals(1, layout.m_controlPaneTemp.getComponentCount());
    container = (ControlViewContainer) layout.m_controlPaneTemp.getComponent(0);
  }

  @AfterEach
  void stopLayout() {
    // Runs after each test, since every setup builds a new layout service.
    layout.shutdown();
  }

  @Test
  void activatingASharedletShowsItsViews() {
    assertTrue(container.isShrunk());
    assertTrue(layout.m_blankPanel.isShowing());

    layout.activateViews(Testlet.DRAW);
    assertFalse(container.isShrunk());
    assertTrue(control.m_active && present.m_active);
    assertTrue(present.m_renderer.isShowing());
    assertTrue(control.m_renderer.isShowing());
    // The free view is expected to be active and showing too, although it sits in its own dialog.
    assertTrue(free.m_active && free.m_renderer.isShowing());
    assertFalse(layout.m_blankPanel.isShowing());

    layout.deactivateViews(Testlet.DRAW);
    assertTrue(container.isShrunk());
    assertFalse(control.m_active || present.m_active);
    assertFalse(present.m_renderer.isShowing());
    assertTrue(layout.m_blankPanel.isShowing());
  }

  @Test
  void clickingTheControlBarActivatesTheSharedlet() {
    // Expanding the container directly is expected to activate the views just as activateViews
    // does.
    container.expandView();
    assertFalse(container.isShrunk());
    assertTrue(control.m_active && present.m_active);
    container.shrinkView();
    assertTrue(container.isShrunk());
    assertFalse(control.m_active || present.m_active);
  }

  @Test
  void regionsAreReported() {
    Point control = layout.getRegionPosition("control");
    Point tool = layout.getRegionPosition("tool");
    Point present = layout.getRegionPosition("present");
    assertTrue(layout.getRegionDimension("control").height > 0);
    // The present region is expected right of the control region and below the tool region.
    assertTrue(present.x >= control.x + layout.getRegionDimension("control").width);
    assertTrue(present.y >= tool.y + layout.getRegionDimension("tool").height);
    // "application" should give the same position and size as "present".
    assertEquals(present, layout.getRegionPosition("application"));
    assertEquals(layout.getRegionDimension("present"), layout.getRegionDimension("application"));
    // An unknown region name gives null rather than an exception.
    assertNull(layout.getRegionPosition("nowhere"));
    assertNull(layout.getRegionDimension("nowhere"));
  }
}
