/*
 * Checks that DefaultSharedletManager reads sharedlet jars from the repository root and binds each
 * sharedlet under "sharedlets/<type>/sharedlet". Info, sharedlet, views and session logics must be
 * reachable from one another through the manager and its view and logic managers. A sharedlet with
 * no class of its own gets DefaultSharedletImpl, and a partly failed one is removed in full. A
 * second test reads Testlet.DrawInfo's role, capability, view and moderatable tables directly,
 * with no manager.
 */
package com.zenvotro.sharedlet.framework;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenvotro.naming.Context;
import com.zenvotro.sharedlet.DefaultSharedletImpl;
import com.zenvotro.sharedlet.ModeratableElementInfo;
import com.zenvotro.sharedlet.Sharedlet;
import com.zenvotro.sharedlet.SharedletInfo;
import com.zenvotro.sharedlet.SharedletRoleInfo;
import com.zenvotro.sharedlet.SharedletSessionLogicInfo;
import com.zenvotro.sharedlet.SharedletViewInfo;

import java.io.File;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testlet.Testlet;

class SharedletLoadingTest {
  @TempDir
  File dir;

  @Test
  void managerLoadsSharedletJarsFromTheRepository() throws Exception {
    // a.jar holds the Draw and Note infos and b.jar holds Draw again, so three infos reach the
    // manager but only two types.
    TestSupport.sharedletJar(dir, "a.jar", "Testlet$DrawInfo", "Testlet$NoteInfo");
    TestSupport.sharedletJar(dir, "b.jar", "Testlet$DrawInfo");
    Context context = TestSupport.client("system.repositoryroot", dir.getPath());
    DefaultSharedletManager manager = new DefaultSharedletManager(false);
    manager.init();
    context.bind("services/SharedletManager", manager);

    // The second jar of the same type is skipped
    assertEquals(2, manager.getSharedletInfos().size());
    assertEquals(2, manager.getSharedletTypes().size());

    Sharedlet draw = (Sharedlet) context.lookup("sharedlets/" + Testlet.DRAW + "/sharedlet");
    assertTrue(draw instanceof Testlet.Draw);
    SharedletInfo info = manager.getInfo(Testlet.DRAW);
    // getInfo and getSharedlet map both ways between the same two objects.
    assertSame(draw, manager.getSharedlet(info));
    assertSame(info, manager.getInfo(draw));
    // The first view info is Draw's control view; the view manager and the sharedlet are expected
    // to return the same instance for it.
    SharedletViewInfo controlInfo = (SharedletViewInfo) info.getViewInfos().elementAt(0);
    assertTrue(manager.getViewManager().getView(controlInfo) instanceof Testlet.ControlView);
    assertSame(manager.getViewManager().getView(controlInfo), draw.getView("control"));
    SharedletSessionLogicInfo logicInfo = (SharedletSessionLogicInfo) info.getLogicInfos().elementAt(0);
    assertTrue(manager.getLogicManager().getLogic(logicInfo) instanceof Testlet.DrawLogic);

    // Without a sharedlet class of its own, the note gets the default shell
    Sharedlet note = (Sharedlet) context.lookup("sharedlets/" + Testlet.NOTE + "/sharedlet");
    assertEquals(DefaultSharedletImpl.class, note.getClass());
    assertTrue(note.getView("tool") instanceof Testlet.NoteView);
    assertTrue(note.getSessionLogic("note") instanceof Testlet.NoteLogic);
    // Note declares no control view, so asking for one gives null.
    assertNull(note.getView("control"));

    // A sharedlet one of whose view and logic classes did not load is removed whole
    Testlet.DrawInfo ghost = new Testlet.DrawInfo() {
      // The override gives the ghost a MIME type of its own, apart from the Draw already loaded.
      public String getMIMEType() { return "application/x-ghost"; }
    };
    // Inserting at index 0 puts the ghost view and logic infos first and moves Draw's own first
    // infos to index 1.
    ghost.getViewInfos().insertElementAt(new Testlet.GhostViewInfo(), 0);
    ghost.getLogicInfos().insertElementAt(new Testlet.GhostLogicInfo(), 0);
    DefaultSharedletViewManager views = (DefaultSharedletViewManager) manager.getViewManager();
    DefaultSharedletLogicManager logics = (DefaultSharedletLogicManager) manager.getLogicManager();
    views.addSharedlet(ghost);
    logics.addSharedlet(ghost);
    views.removeSharedlet(ghost);
    logics.removeSharedlet(ghost);
    // Index 1 holds a view and a logic info that load normally, and even they are expected to be
    // gone after removal.
    assertNull(views.getView((SharedletViewInfo) ghost.getViewInfos().elementAt(1)));
    assertNull(logics.getLogic((SharedletSessionLogicInfo) ghost.getLogicInfos().elementAt(1)));
  }

  @Test
  void roleTablesGiveRolesCapabilitiesAndModeratables() {
    Testlet.DrawInfo info = new Testlet.DrawInfo();
    Vector roles = info.getRoleInfos();
    // Draw is expected to declare two roles, master first and slave second.
    assertEquals(2, roles.size());
    SharedletRoleInfo master = (SharedletRoleInfo) roles.elementAt(0);
    SharedletRoleInfo slave = (SharedletRoleInfo) roles.elementAt(1);
    assertEquals("master", master.getID());
    assertTrue(master.getRoleCapabilities().isCapableOf("erase"));
    assertFalse(master.getRoleCapabilities().isCapableOf("chat"));
    assertTrue(slave.getRoleCapabilities().isCapableOf("chat"));
    // Role views and moderatable elements print in declared order, so toString can be compared
    // directly.
    assertEquals("[control, present]", master.getRoleViews().toString());
    assertEquals("[pen]", master.getRoleModeratableElements().toString());
    assertTrue(slave.getRoleModeratableElements().isEmpty());
    assertEquals("[present]", info.getRoleViews("slave").toString());
    assertTrue(info.getRoleViews("nobody").isEmpty());

    ModeratableElementInfo pen = (ModeratableElementInfo) info.getModeratableInfos().elementAt(0);
    assertEquals("pen", pen.getName());
    // "pen" carries the capabilities draw and erase; master, which can erase, moderates it while
    // slave moderates nothing.
    assertEquals("[draw, erase]", pen.getCapabilities().toString());
    assertSame(pen, info.getModeratableInfo("pen"));
  }
}
