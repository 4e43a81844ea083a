package com.zenvotro.sharedlet.framework;

import com.zenvotro.gxo.GMS_Message;
import com.zenvotro.gxo.GMS_MessageListener;
import com.zenvotro.gxo.GMS_MessageReplyer;
import com.zenvotro.naming.Context;
import com.zenvotro.naming.ContextManager;
import com.zenvotro.sonicmq.GND_InitialContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.function.BooleanSupplier;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.activemq.broker.BrokerService;

import testlet.Testlet;

/**
 * Test helpers: sharedlet jars, a broker, client contexts and meeting pages.
 */
class TestSupport {

  /**
   * Writes a jar into dir holding the test sharedlet classes, whose manifest declares the given
   * info classes (names like "Testlet$DrawInfo").
   */
  static void sharedletJar(File dir, String jarName, String... infoClasses) throws Exception {
    dir.mkdirs();
    Manifest manifest = new Manifest();
    manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    for (String info : infoClasses) {
      Attributes attributes = new Attributes();
      attributes.putValue("Sharedlet", "true");
      // Entries are keyed by the class path inside the jar, so "Testlet$DrawInfo" becomes
      // "testlet/Testlet$DrawInfo.class" and must match a file copied below.
      manifest.getEntries().put("testlet/" + info + ".class", attributes);
    }
    // Assumes the test classes sit in a directory; when they come from a jar, listFiles below
    // gives null.
    File classes = new File(new File(Testlet.class.getProtectionDomain().getCodeSource().getLocation().toURI()), "testlet");
    try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(dir, jarName)), manifest)) {
      for (File f : classes.listFiles()) {
        jar.putNextEntry(new JarEntry("testlet/" + f.getName()));
        jar.write(Files.readAllBytes(f.toPath()));
        jar.closeEntry();
      }
    }
  }

  static int freePort() throws Exception {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  static BrokerService startBroker(int port) throws Exception {
    BrokerService broker = new BrokerService();
    broker.setBrokerName("test" + port);
    broker.setPersistent(false);
    broker.setUseJmx(false);
    broker.addConnector("tcp://localhost:" + port);
    broker.start();
    return broker;
  }

  /**
   * A new initial context for one client, holding the given session parameters (name, value, ...).
   */
  static Context client(String... params) throws Exception {
    Context context = new GND_InitialContext();
    // Parameters come in pairs, so ("a", "1") binds session_param/a to "1"; an odd count throws.
    for (int i = 0; i < params.length; i += 2) {
      context.bind("session_param/" + params[i], params[i + 1]);
    }
    ContextManager.setInitialContext(context);
    return context;
  }

  /**
   * Writes a meeting page and returns its URL.
   */
  static String page(File dir, String... lines) throws Exception {
    dir.mkdirs();
    // The file name is fixed, so a second page in the same dir replaces the first.
    File page = new File(dir, "meeting.properties");
    try (PrintWriter out = new PrintWriter(page)) {
      for (String line : lines) {
        out.println(line);
      }
    }
    return page.toURI().toString();
  }

  /**
   * A listener that queues the messages and requests it receives.
   */
  static GMS_MessageListener collect(BlockingQueue queue) {
    return new GMS_MessageListener() {
      public void onMessage(GMS_Message message) {
        queue.add(message);
      }

      public void onRequest(GMS_Message message, GMS_MessageReplyer replyer) {
        // A request is queued as its replyer, not its message, so a test can answer it.
        queue.add(replyer);
      }
    };
  }

  /**
   * Waits up to ten seconds for the condition.
   */
  static boolean eventually(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
      Thread.sleep(100);
    }
    // Checked once more after the last sleep; a timeout gives false rather than an exception.
    return condition.getAsBoolean();
  }
}
