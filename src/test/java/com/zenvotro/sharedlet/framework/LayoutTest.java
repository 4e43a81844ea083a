package com.zenvotro.sharedlet.framework;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenvotro.naming.Context;
import com.zenvotro.sharedlet.JavaViewConstraints;
import com.zenvotro.sharedlet.Sharedlet;

import java.io.File;
import java.util.Arrays;
import java.util.List;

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

  @BeforeEach
  void startLayout() throws Exception {
    TestSupport.sharedletJar(dir, "draw.jar", "Testlet$DrawInfo");
    Context context = TestSupport.client("system.repositoryroot", dir.getPath());
    DefaultSharedletManager sharedlets = new DefaultSharedletManager(false);
    sharedlets.init();
    context.bind("services/SharedletManager", sharedlets);
    layout = new DefaultLayoutService();
    layout.init();
    Sharedlet draw = (Sharedlet) context.lookup("sharedlets/" + Testlet.DRAW + "/sharedlet");
    control = (Testlet.TestView) draw.getView("control");
    present = (Testlet.TestView) draw.getView("present");
    assertEquals(1, layout.m_controlPaneTemp.getComponentCount());
    container = (ControlViewContainer) layout.m_controlPaneTemp.getComponent(0);
  }

  @AfterEach
  void stopLayout() {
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
    assertFalse(layout.m_blankPanel.isShowing());

    layout.deactivateViews(Testlet.DRAW);
    assertTrue(container.isShrunk());
    assertFalse(control.m_active || present.m_active);
    assertFalse(present.m_renderer.isShowing());
    assertTrue(layout.m_blankPanel.isShowing());
  }

  @Test
  void clickingTheControlBarActivatesTheSharedlet() {
    container.expandView();
    assertFalse(container.isShrunk());
    assertTrue(control.m_active && present.m_active);
    container.shrinkView();
    assertTrue(container.isShrunk());
    assertFalse(control.m_active || present.m_active);
  }

  @Test
  void regionsAreReported() {
    List regions = Arrays.asList(layout.getSupportedRegions());
    assertEquals(6, regions.size());
    assertTrue(regions.containsAll(List.of(JavaViewConstraints.VIEWREGION_TOOL, JavaViewConstraints.VIEWREGION_CONTROL,
        JavaViewConstraints.VIEWREGION_CONTROL_FIXED, JavaViewConstraints.VIEWREGION_PRESENTATION,
        JavaViewConstraints.VIEWREGION_APPLICATION, JavaViewConstraints.VIEWREGION_FREEFORM)));
    assertEquals(layout.m_controlScrollPane.getSize(), layout.getRegionDimension("control"));
    assertTrue(layout.getRegionDimension("control").height > 0);
    assertEquals(layout.getRegionDimension("present"), layout.getRegionDimension("application"));
  }
}
