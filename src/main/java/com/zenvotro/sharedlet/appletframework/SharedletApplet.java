package com.zenvotro.sharedlet.appletframework;

import com.zenvotro.sharedlet.framework.DefaultJSPConfiguration;

import java.applet.Applet;

/**
 * Starts the client as an applet; its "config" parameter is the URL of the meeting page.
 */
public class SharedletApplet extends Applet {
  private AppletSharedletFramework m_framework;

  public void init() {
    m_framework = new AppletSharedletFramework();
    // The "config" parameter is the URL of the meeting page.
    m_framework.init(new DefaultJSPConfiguration(getParameter("config")));
  }

  public void destroy() {
    // Stops the framework together with the applet, ending what init started.
    m_framework.shutdown();
  }
}
