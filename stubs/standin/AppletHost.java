/*
 * STAND-IN for the browser's applet host, which no longer exists: it creates the applet class
 * named, answers its parameters from the command line, calls init() and start(), and stop() and
 * destroy() when the program ends.
 * Run: AppletHost <applet class> [name=value ...]
 */
package standin;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

public class AppletHost implements AppletStub {
  private Hashtable m_parameters = new Hashtable();

  public static void main(String[] args) throws Exception {
    start(args);
  }

  // Creates and starts the applet; it is stopped and destroyed when the program ends
  public static Applet start(String[] args) throws Exception {
    AppletHost host = new AppletHost();
    for (int i = 1; i < args.length; i++) {
      int eq = args[i].indexOf('=');
      host.m_parameters.put(args[i].substring(0, eq), args[i].substring(eq + 1));
    }
    final Applet applet = (Applet) Class.forName(args[0]).getDeclaredConstructor().newInstance();
    applet.setStub(host);
    Runtime.getRuntime().addShutdownHook(new Thread() {
      public void run() {
        applet.stop();
        applet.destroy();
      }
    });
    applet.init();
    applet.start();
    return applet;
  }

  public String getParameter(String name) {
    return (String) m_parameters.get(name);
  }

  public boolean isActive() {
    return true;
  }

  public URL getDocumentBase() {
    return getCodeBase();
  }

  public URL getCodeBase() {
    try {
      return new File(".").toURI().toURL();
    }
    catch (MalformedURLException e) {
      return null;
    }
  }

  /**
   * Gives null, unlike a browser host, which always supplies an applet context.
   */
  public AppletContext getAppletContext() {
    return null;
  }

  public void appletResize(int width, int height) {}
}
