/*
 * Starts the whole client three ways against one MeetingServer shared by the class: Main.main with
 * a settings file, SharedletFramework.init with a file configuration, and SharedletApplet through
 * AppletHost with a page. Each start is expected to bind the listed services under "services/" and
 * the Draw sharedlet from the repository jar into the initial context from ContextManager. The
 * persistent store is checked to write properties.txt in the data directory on shutdown, and to
 * read it back on the next start. The launcher test checks that a document reaches the sharedlet
 * for its type.
 */
package com.zenvotro.sharedlet.framework;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenvotro.naming.Context;
import com.zenvotro.naming.ContextManager;
import com.zenvotro.sharedlet.LauncherService;
import com.zenvotro.sharedlet.PersistentStoreService;

import java.applet.Applet;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.AppletHost;
import standin.MeetingServer;
import testlet.Testlet;

class FrameworkTest {
  /**
   * The eight names assertStarted expects under "services/" once a client is up.
   */
  static final String[] SERVICES = {"CommunicationService", "PersistentStoreService", "SessionManager",
      "SharedletManager", "CapabilitiesManager", "LauncherService", "TokenService", "LayoutService"};

  @TempDir
  static File s_dir;
  /**
   * Found at class setup; the page and every settings file give it as GMS.port, so all clients
   * reach the same server.
   */
  static int s_port;
  static String s_page;
  static MeetingServer s_server;

  @BeforeAll
  static void startServer() throws Exception {
    // The jar goes into the directory each settings file names as system.repositoryroot, so every
    // started client can load Draw.
    TestSupport.sharedletJar(new File(s_dir, "repository"), "draw.jar", "Testlet$DrawInfo");
    s_port = TestSupport.freePort();
    // Each start below signs in as a different invitee from this list, and the applet takes dave
    // from the page's own user.ID.
    s_page = TestSupport.page(s_dir, "meetingID=m7", "user.ID=dave", "loglevel=0", "GMS.host=localhost",
        "GMS.port=" + s_port, "alive.interval=5000", "sharedletList=testlet.Testlet$DrawInfo",
        "zenvotro.tempdir=" + s_dir, "zenvotro.datadir=" + s_dir,
        "invitee/alice=[FIRSTNAME=Alice]", "invitee/bob=[FIRSTNAME=Bob]", "invitee/carol=[FIRSTNAME=Carol]",
        "invitee/dave=[FIRSTNAME=Dave]", "invitee/erin=[FIRSTNAME=Erin]");
    s_server = new MeetingServer();
    s_server.start(s_page);
  }

  @AfterAll
  static void stopServer() throws Exception {
    s_server.stop();
  }

  // Writes the desktop client's settings file for the given user
  static String config(String user) throws Exception {
    // Every call overwrites the same client.properties, so a returned path holds only the latest
    // user's settings.
    File config = new File(s_dir, "client.properties");
    Files.writeString(config.toPath(), "meetingID=m7\nuser.ID=" + user + "\nuser.firstName=A\nuser.lastName=B\n"
        + "loglevel=0\nGMS.host=localhost\nGMS.port=" + s_port + "\nsystem.repositoryroot=" + new File(s_dir, "repository")
        + "\nzenvotro.tempdir=" + s_dir + "\nzenvotro.datadir=" + s_dir + "\n");
    return config.getPath();
  }

  // Starts the desktop client as the given user
  static SharedletFramework start(String user) throws Exception {
    SharedletFramework framework = new SharedletFramework();
    framework.init(new DefaultFileConfiguration(config(user)));
    return framework;
  }

  static void assertStarted(Context context) throws Exception {
    for (String service : SERVICES) {
      assertNotNull(context.lookup("services/" + service), service);
    }
    // The instanceof check shows both that the sharedlet was bound and that its class is
    // Testlet.Draw from the jar.
    assertTrue(context.lookup("sharedlets/" + Testlet.DRAW + "/sharedlet") instanceof Testlet.Draw);
  }

  @Test
  void desktopClientStartsAndKeepsItsStoreAcrossStarts() throws Exception {
    // The client Main.main starts as alice is not shut down by this test.
    Main.main(new String[] {config("alice")});
    assertStarted(ContextManager.getInitialContext());

    SharedletFramework framework = start("bob");
    ((PersistentStoreService) ContextManager.getInitialContext().lookup("services/PersistentStoreService")).setParameter("color", "red");
    // The file is read only after shutdown, which is when the store is expected to have written
    // it.
    framework.shutdown();
    assertTrue(Files.readString(new File(s_dir, "properties.txt").toPath()).contains("color=red"));

    // A later start as another user reads "red" back, so the stored value is not tied to the user
    // who set it.
    framework = start("erin");
    assertEquals("red", ((PersistentStoreService) ContextManager.getInitialContext().lookup("services/PersistentStoreService")).getParameter("color"));
    framework.shutdown();
  }

  @Test
  void appletStartsThroughItsHost() throws Exception {
    Applet applet = AppletHost.start(new String[] {"com.zenvotro.sharedlet.appletframework.SharedletApplet", "config=" + s_page});
    assertStarted(ContextManager.getInitialContext());
    ((PersistentStoreService) ContextManager.getInitialContext().lookup("services/PersistentStoreService")).setParameter("size", "large");
    applet.stop();
    applet.destroy();
    // The store is expected to be written once stop and destroy have returned.
    assertTrue(Files.readString(new File(s_dir, "properties.txt").toPath()).contains("size=large"));
  }

  @Test
  void launchLoadsTheDocumentAndActivatesItsSharedlet() throws Exception {
    SharedletFramework framework = start("carol");
    Context context = ContextManager.getInitialContext();
    LauncherService launcher = (LauncherService) context.lookup("services/LauncherService");
    Testlet.Draw draw = (Testlet.Draw) context.lookup("sharedlets/" + Testlet.DRAW + "/sharedlet");
    Testlet.TestView present = (Testlet.TestView) draw.getView("present");

    URL document = new URL("file:/tmp/sketch.DRW");
    assertTrue(launcher.launch(document));
    // Draw is expected to have been handed this exact URL, recorded in m_loaded.
    assertEquals(document, draw.m_loaded);
    // Activation is polled, since it is expected to finish after launch returns.
    assertTrue(TestSupport.eventually(() -> present.m_active));
    // A URL no loaded sharedlet claims makes launch return false.
    assertFalse(launcher.launch(new URL("file:/tmp/notes.txt")));
    framework.shutdown();
  }
}
