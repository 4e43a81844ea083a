/*
 * Exercises the capabilities manager against a real broker on a free port and a repository holding
 * draw.jar. Each test builds clients through manager(), which binds the communication and
 * sharedlet services into the client context before creating the manager. The tests check local
 * role and capability answers. They also check that a slave may not administer others and that a
 * host's remote changes reach another client.
 */
package com.zenvotro.sharedlet.framework;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenvotro.concepts.UserID;
import com.zenvotro.naming.Context;
import com.zenvotro.sharedlet.CapabilityListener;
import com.zenvotro.sharedlet.PermissionDeniedException;
import com.zenvotro.sonicmq.UserIDImpl;

import java.io.File;
import java.util.Vector;

import org.apache.activemq.broker.BrokerService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testlet.Testlet;

class CapabilitiesTest {
  /**
   * JUnit injects one temporary directory for the whole class, and every client uses it as its
   * repository root.
   */
  @TempDir
  static File s_repository;
  static int s_port;
  static BrokerService s_broker;

  @BeforeAll
  static void setUp() throws Exception {
    // Sets up draw.jar in the repository before any client is created.
    TestSupport.sharedletJar(s_repository, "draw.jar", "Testlet$DrawInfo");
    s_port = TestSupport.freePort();
    s_broker = TestSupport.startBroker(s_port);
  }

  @AfterAll
  static void stopBroker() throws Exception {
    s_broker.stop();
  }

  // A client with the communication service, the sharedlet manager and the capabilities manager
  static DefaultCapabilitiesManager manager(String user, String role) throws Exception {
    // The GMS host and port settings point each client at the broker started in setUp.
    Context context = TestSupport.client("meetingID", "m4", "user.ID", user, "roles.current", role,
        "GMS.host", "localhost", "GMS.port", "" + s_port, "system.repositoryroot", s_repository.getPath());
    DefaultCommService comm = new DefaultCommService();
    comm.init();
    context.bind("services/CommunicationService", comm);
    DefaultSharedletManager sharedlets = new DefaultSharedletManager(false);
    sharedlets.init();
    context.bind("services/SharedletManager", sharedlets);
    DefaultCapabilitiesManager manager = new DefaultCapabilitiesManager();
    manager.init();
    return manager;
  }

  // Records what listeners hear, as "role:x" and "capability:x=true"
  static Vector listen(DefaultCapabilitiesManager manager) {
    // Shared with the listener's calls, which for remote changes come from another thread; remote
    // capability changes are not recorded.
    Vector heard = new Vector();
    manager.addCapabilityListener(new CapabilityListener() {
      public void roleChanged(String roleName) {
        heard.add("role:" + roleName);
      }

      public void capabilityChanged(String capability, boolean enabled) {
        heard.add("capability:" + capability + "=" + enabled);
      }

      public void remoteCapabilityChanged(String capability, boolean enabled, UserID userid) {}
    });
    return heard;
  }

  @Test
  void localRoleGivesCapabilitiesThatCanBeDisabled() throws Exception {
    DefaultCapabilitiesManager manager = manager("u1", "master");
    Vector heard = listen(manager);
    // In the master role the manager reports draw but not chat for the drawing type, and pen as
    // locally moderatable.
    assertEquals("master", manager.getRole(Testlet.DRAW));
    assertTrue(manager.isCapable("draw", Testlet.DRAW));
    assertFalse(manager.isCapable("chat", Testlet.DRAW));
    assertTrue(manager.isLocalModeratable("pen", Testlet.DRAW));
    assertEquals("[master, slave]", manager.getApplicationRoles().toString());

    manager.disableCapability("draw", Testlet.DRAW);
    assertFalse(manager.isCapable("draw", Testlet.DRAW));
    // Disabling produces exactly one listener call, so heard holds only this capability change.
    assertEquals("[capability:draw=false]", heard.toString());
    // A type that no sharedlet lists follows the application role
    assertEquals("master", manager.getRole(DefaultTokenService.s_selfMIMEType));
  }

  @Test
  void remoteAdministrationNeedsTheMode() throws Exception {
    DefaultCapabilitiesManager manager = manager("u2", "slave");
    UserID other = new UserIDImpl("u1");
    // User u2 holds the slave role, so each remote call is refused with PermissionDeniedException.
    assertThrows(PermissionDeniedException.class, () -> manager.setRemoteApplicationRole(other, "slave"));
    assertThrows(PermissionDeniedException.class, () -> manager.enableRemoteModeratable("pen", Testlet.DRAW, other));
    assertThrows(PermissionDeniedException.class, () -> manager.getRemoteApplicationRole(other));
  }

  @Test
  void hostAdministersAnotherUser() throws Exception {
    DefaultCapabilitiesManager target = manager("t", "slave");
    Vector heard = listen(target);
    DefaultCapabilitiesManager host = manager("h", "host");
    UserID t = new UserIDImpl("t");

    host.setRemoteApplicationRole(t, "master");
    // The role change reaches the target's manager through the broker, so the test polls until the
    // listener has heard it.
    assertTrue(TestSupport.eventually(() -> heard.contains("role:master")));
    assertEquals("master", target.getCurrentApplicationRole());
    assertEquals("master", target.getRole(Testlet.DRAW));
    assertEquals("master", host.getRemoteApplicationRole(t));
    assertTrue(host.isRemoteCapable("draw", Testlet.DRAW, t));
    assertFalse(host.isRemoteCapable("draw", Testlet.DRAW, new UserIDImpl("h")));

    host.disableRemoteModeratable("pen", Testlet.DRAW, t);
    // After the host disables the pen moderatable for t, t's listener hears erase switched off, t
    // loses draw, and the host no longer sees pen as moderatable for t.
    assertTrue(TestSupport.eventually(() -> heard.contains("capability:erase=false")));
    assertFalse(target.isCapable("draw", Testlet.DRAW));
    assertFalse(host.isRemoteModeratable("pen", Testlet.DRAW, t));
  }
}
