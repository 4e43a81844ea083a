/*
 * Tests sessions and tokens by starting clients by hand: TestSupport.client sets up the
 * parameters, then services are created, initialised and bound one by one. A MeetingServer shared
 * by the class runs meeting m6, polls liveness every second and invites dave, a master tm and a
 * slave ts; one test runs a separate meeting m9. Listeners record join, leave and token events as
 * strings in Vectors that the tests poll with TestSupport.eventually, because the events arrive
 * asynchronously. The token test follows one token from creation by the master through a denied
 * request, a hand-over to the slave, a release and a re-request.
 */
package com.zenvotro.sharedlet.framework;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenvotro.naming.Context;
import com.zenvotro.sharedlet.PermissionDeniedException;
import com.zenvotro.sharedlet.SessionEvent;
import com.zenvotro.sharedlet.SessionListener;
import com.zenvotro.sharedlet.Token;
import com.zenvotro.sharedlet.TokenListener;

import java.io.File;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.MeetingServer;

class SessionTest {
  @TempDir
  static File s_dir;
  static int s_port;
  static MeetingServer s_server;

  @BeforeAll
  static void startServer() throws Exception {
    // Taken once for the class; join without a port uses it to reach the shared meeting m6.
    s_port = TestSupport.freePort();
    s_server = new MeetingServer();
    s_server.start(TestSupport.page(s_dir, "meetingID=m6", "GMS.port=" + s_port, "alive.interval=1000",
        "invitee/dave=[FIRSTNAME=Dave]", "invitee/tm=[roles.current=master]", "invitee/ts=[roles.current=slave]"));
  }

  @AfterAll
  static void stopServer() throws Exception {
    s_server.stop();
  }

  // A client's context after its communication service and session manager have started
  static Context join(String user) throws Exception {
    return join(user, "m6", s_port);
  }

  /**
   * The communication service is initialised and bound before the session manager is created, and
   * both go into the context that is returned.
   */
  static Context join(String user, String meeting, int port) throws Exception {
    Context context = TestSupport.client("meetingID", meeting, "user.ID", user, "GMS.host", "localhost", "GMS.port", "" + port);
    DefaultCommService comm = new DefaultCommService();
    comm.init();
    context.bind("services/CommunicationService", comm);
    DefaultSessionManager session = new DefaultSessionManager();
    session.init();
    context.bind("services/SessionManager", session);
    return context;
  }

  // Records the IDs of users who join and leave, as "+id" and "-id"
  static Vector listen(DefaultSessionManager session) {
    // A Vector's methods are synchronized, so the listener can add while the test thread calls
    // contains.
    Vector heard = new Vector();
    session.addSessionListener(new SessionListener() {
      public void userJoined(SessionEvent se) {
        heard.add("+" + se.getUser().getUserID().getID());
      }

      public void userLeft(SessionEvent se) {
        heard.add("-" + se.getUser().getUserID().getID());
      }
    });
    return heard;
  }

  @Test
  void invitedUsersGetTheirConfigurationAndSeeEachOther() throws Exception {
    // A meeting whose alive polls are too rare to drop anyone within the test's waits
    int port = TestSupport.freePort();
    MeetingServer server = new MeetingServer();
    server.start(TestSupport.page(new File(s_dir, "m9"), "meetingID=m9", "GMS.port=" + port, "alive.interval=60000",
        "color=blue", "invitee/alice=[FIRSTNAME=Alice,roles.current=master]", "invitee/bob=[FIRSTNAME=Bob]"));
    try {
      Context aliceContext = join("alice", "m9", port);
      DefaultSessionManager alice = (DefaultSessionManager) aliceContext.lookup("services/SessionManager");
      assertEquals("alice", alice.getMyUser().getUserID().getID());
      // The role from alice's invitee entry and the meeting-wide color are both expected in her
      // context.
      assertEquals("master", aliceContext.lookup("session_param/roles.current"));
      assertEquals("blue", aliceContext.lookup("session_param/color"));
      Vector heard = listen(alice);

      DefaultSessionManager bob = (DefaultSessionManager) join("bob", "m9", port).lookup("services/SessionManager");
      // bob sees alice among the participants as soon as his join returns, while alice learns of
      // bob only through her listener.
      assertTrue(bob.getParticipants().contains(alice.getMyUser()));
      assertTrue(TestSupport.eventually(() -> heard.contains("+bob")));

      bob.shutdown();
      assertTrue(TestSupport.eventually(() -> heard.contains("-bob")));
      assertFalse(heard.contains("-alice"));
    }
    finally {
      server.stop();
    }
  }

  @Test
  void secondLoginAndUninvitedUsersAreRefused() throws Exception {
    // dave's first login is kept for the rest of the class.
    join("dave");
    // dave answers the alive polls, so the meeting keeps him and a second login stays refused
    Thread.sleep(2500);
    assertEquals("You've already logged in somewhere else", assertThrows(Exception.class, () -> join("dave")).getMessage());
    // mallory is not among m6's invitees, so the server gives no configuration and join fails with
    // this message.
    assertEquals("Cannot get configuration from server", assertThrows(Exception.class, () -> join("mallory")).getMessage());
  }

  // Records token events, as "+name", "-name" and "denied:name"
  static Vector listen(DefaultTokenService tokens) {
    Vector heard = new Vector();
    tokens.addTokenListener(new TokenListener() {
      public void tokenGained(Token t) {
        heard.add("+" + t.getName());
      }

      public void tokenLost(Token t) {
        heard.add("-" + t.getName());
      }

      public void tokenRequestDenied(String token) {
        heard.add("denied:" + token);
      }
    });
    return heard;
  }

  /**
   * Adds the sharedlet manager, capabilities manager and token service to a joined client,
   * initialising and binding each in that order.
   */
  static DefaultTokenService tokens(String user) throws Exception {
    Context context = join(user);
    DefaultSharedletManager sharedlets = new DefaultSharedletManager(false);
    sharedlets.init();
    context.bind("services/SharedletManager", sharedlets);
    DefaultCapabilitiesManager capabilities = new DefaultCapabilitiesManager();
    capabilities.init();
    context.bind("services/CapabilitiesManager", capabilities);
    DefaultTokenService tokens = new DefaultTokenService();
    tokens.init();
    // Its lazy start has taken this client's context before the next client replaces it
    assertTrue(TestSupport.eventually(() -> tokens.m_id != null));
    return tokens;
  }

  @Test
  void masterCreatesAndGivesTokens() throws Exception {
    DefaultTokenService master = tokens("tm");
    DefaultTokenService slave = tokens("ts");
    Vector masterHeard = listen(master);
    Vector slaveHeard = listen(slave);

    // The master creates a token only after its mode reaches 0.
    assertTrue(TestSupport.eventually(() -> master.getMode() == 0));
    master.createToken("pen");
    assertTrue(TestSupport.eventually(() -> masterHeard.contains("+pen")));
    assertTrue(master.isOwned("pen"));
    slave.requestToken("pen");
    // While the master holds "pen", the slave's request is expected to be denied.
    assertTrue(TestSupport.eventually(() -> slaveHeard.contains("denied:pen")));

    master.giveToken("pen", "ts");
    assertTrue(TestSupport.eventually(() -> slave.isOwned("pen")));
    // Giving the token away shows up in the master's events as a loss, so its list ends with
    // "-pen".
    assertEquals("[+pen, -pen]", masterHeard.toString());
    assertFalse(master.isOwned("pen"));
    // The slave may not create tokens, so createToken throws PermissionDeniedException.
    assertThrows(PermissionDeniedException.class, () -> slave.createToken("brush"));

    slave.releaseToken("pen");
    // The release reaches the meeting server before the master's request
    Thread.sleep(500);
    master.requestToken("pen");
    assertTrue(TestSupport.eventually(() -> master.isOwned("pen")));
    // Re-requesting the released token adds a third event to the master's list.
    assertEquals("[+pen, -pen, +pen]", masterHeard.toString());
  }
}
