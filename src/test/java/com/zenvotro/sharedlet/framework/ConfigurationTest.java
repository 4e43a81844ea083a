/*
 * Checks both configuration sources, a properties file and a page at a URL, by reading parameters
 * and then copying them with buildGND into a naming context under "session_param/". The file test
 * expects a JVM system property to beat the same key in the file. The page test expects invitee
 * and host entries to become User objects under "session_param/invitee/". A missing file or page
 * should be invalid, return "" for any parameter and list no names.
 */
package com.zenvotro.sharedlet.framework;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenvotro.concepts.User;
import com.zenvotro.naming.Context;
import com.zenvotro.sonicmq.GND_InitialContext;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigurationTest {
  @TempDir
  File dir;

  @Test
  void fileConfigurationIsOverriddenBySystemProperties() throws Exception {
    File file = new File(dir, "client.properties");
    Files.writeString(file.toPath(), "meetingID=m1\nuser.ID=alice\n");
    // The property is set before the configuration is built, and the finally block clears it so
    // that later tests in the same JVM do not see user.ID as "bob".
    System.setProperty("user.ID", "bob");
    try {
      DefaultFileConfiguration config = new DefaultFileConfiguration(file.getPath());
      assertTrue(config.isValid());
      assertEquals("m1", config.getParameter("meetingID"));
      assertEquals("bob", config.getParameter("user.ID"));
      Context context = new GND_InitialContext();
      config.buildGND(context);
      assertEquals("bob", context.lookup("session_param/user.ID"));
    }
    finally {
      System.clearProperty("user.ID");
    }
  }

  @Test
  void pageConfigurationBuildsInviteesAndHosts() throws Exception {
    String url = TestSupport.page(dir, "meetingID=m1",
        "invitee/alice=[FIRSTNAME=Alice,LASTNAME=Smith,roles.current=master]",
        "invitee/bob=[FIRSTNAME=Bob]",
        "host/bob=[FIRSTNAME=Bob]",
        "host/carol=[FIRSTNAME=Carol,LASTNAME=White]");
    DefaultJSPConfiguration config = new DefaultJSPConfiguration(url);
    assertTrue(config.isValid());
    Context context = new GND_InitialContext();
    config.buildGND(context);

    assertEquals("m1", context.lookup("session_param/meetingID"));
    User alice = (User) context.lookup("session_param/invitee/alice");
    assertEquals("alice", alice.getUserID().getID());
    // "roles.current=master" in the bracketed list is expected to surface as the user's "role"
    // property.
    assertEquals("master", alice.getProperty("role"));
    // A host already invited, and one who is not, both end up invitees with the role "host"
    assertEquals("host", ((User) context.lookup("session_param/invitee/bob")).getProperty("role"));
    User carol = (User) context.lookup("session_param/invitee/carol");
    assertEquals("carol", carol.getUserID().getID());
    assertEquals("host", carol.getProperty("role"));
  }

  @Test
  void missingFileOrPageIsInvalidAndEmpty() {
    Configuration file = new DefaultFileConfiguration(new File(dir, "none.properties").getPath());
    Configuration page = new DefaultJSPConfiguration(new File(dir, "none.jsp").toURI().toString());
    // Both sources are checked through the Configuration interface, so either one must give the
    // same empty results.
    for (Configuration config : new Configuration[] {file, page}) {
      assertFalse(config.isValid());
      assertEquals("", config.getParameter("meetingID"));
      assertFalse(config.getParameterNames().hasMoreElements());
    }
  }
}
