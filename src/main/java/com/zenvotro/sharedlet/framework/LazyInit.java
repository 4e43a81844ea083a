/*
 * Finishes setting up a DefaultTokenService once the session and capabilities services can be
 * looked up, retrying for up to ten seconds. A successful pass stores this user's ID in the parent
 * and sets the parent's mode from the capabilities manager's role for the token MIME type. It then
 * registers the parent as a capability listener, announces master if the mode is 0, and asks for
 * status. DefaultTokenService runs it on its own thread from init(), or directly from the
 * constructor that takes a capabilities manager.
 */
package com.zenvotro.sharedlet.framework;

import com.zenvotro.naming.Context;
import com.zenvotro.naming.ContextManager;
import com.zenvotro.sharedlet.CapabilitiesManager;
import com.zenvotro.sharedlet.SessionManager;
import com.zenvotro.util.misc.LogManager;

/**
 * Lazy initialize a sharedlet service.
 */
class LazyInit implements Runnable
{
  private DefaultTokenService m_parent;
  private CapabilitiesManager m_capabilitiesManager = null;

  public LazyInit(DefaultTokenService parent)
  {
    m_parent = parent;
  }

  public LazyInit(DefaultTokenService parent, CapabilitiesManager capMan)
  {
    m_parent = parent;
    m_capabilitiesManager = capMan;
  }

  public void run()
  {
    boolean notInitialized = true;
    long startTime = System.currentTimeMillis();
    long currentTime = System.currentTimeMillis();
    Context ctx = ContextManager.getInitialContext();

    // Loops until a whole pass succeeds or 10000 ms have passed. An exception anywhere in a pass
    // skips the rest of it and sleeps 500 ms, and the next pass starts again from the first
    // lookup.
    while (notInitialized && (currentTime - startTime < 10000))
    {
      try
      {
        SessionManager sm = (SessionManager)ctx.lookup("services/SessionManager");
        // The parent's sendCommand stamps this ID on every message, and its onMessage compares
        // incoming ids against it.
        m_parent.m_id = sm.getMyUser().getUserID().getID();

        // Looked up only when the constructor was not given one; once found, it is reused by later
        // passes.
        if (m_capabilitiesManager == null)
          m_capabilitiesManager = (CapabilitiesManager)ctx.lookup("services/CapabilitiesManager");

        String mode = m_capabilitiesManager.getRole(DefaultTokenService.s_selfMIMEType);
        // With no role, the parent keeps its current mode, which starts at 1.
        if (mode == null)
        {
          LogManager.warn("TokenService", "No mode defined.  Defaulting to Slave");
        }
        else
        {
          m_parent.setMode(mode);
          LogManager.log("TokenService", "Entering mode: " + mode);
        }
        m_capabilitiesManager.addCapabilityListener(m_parent);


        // Mode 0 is the mode in which the parent allows createToken and answers query-mode with
        // master.
        if (m_parent.getMode() == 0)
        {
          m_parent.sendCommand("master", m_parent.m_id, null);
        }
        // An empty name makes sendCommand leave out the "1" property.
        m_parent.sendCommand("status", "", null);
        notInitialized = false;
      }
      catch (Exception e)
      {
        try
        {
          Thread.sleep(500);
        }
        catch(Exception ex)
        {
        }
      }
      currentTime = System.currentTimeMillis();
    }

    if (notInitialized)
    {
      LogManager.err("TokenService","Failed to initialize.");
    }
    else
    {
      LogManager.log("TokenService","Lazy initialization successful");
    }
  }
}
