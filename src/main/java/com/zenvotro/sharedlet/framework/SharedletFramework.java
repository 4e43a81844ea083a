/*
 * Starts and stops the sharedlet services for one meeting. init builds a fixed array of eight
 * services and installs a fresh ContextManager with a naming context for the meeting ID. It binds
 * the user and every configuration parameter under session_param/ and sets the log level. It then
 * initializes the services in array order, binding each under services/ plus the name found by
 * findBaseInterface, so later services can look up earlier ones. shutdown calls each service's
 * shutdown in reverse order.
 */
package com.zenvotro.sharedlet.framework;

import com.zenvotro.naming.Context;
import com.zenvotro.naming.ContextManager;
import com.zenvotro.naming.NamingException;
import com.zenvotro.sharedlet.LayoutService;
import com.zenvotro.sharedlet.SharedletService;
import com.zenvotro.sonicmq.GND_InitialContext;
import com.zenvotro.sonicmq.UserIDImpl;
import com.zenvotro.sonicmq.UserImpl;
import com.zenvotro.util.misc.LogManager;
import com.zenvotro.util.misc.StringUtil;
import com.zenvotro.util.ui.ZenvotroMessageDialog;
import com.zenvotro.util.ui.LoadingDialog;

import java.util.Enumeration;

import javax.swing.JOptionPane;

/**
 * Main entry point of the zenvotro sharedlet framework
 */
public class SharedletFramework
{

  private Context           m_initContext;
  private Configuration     m_config;

  /**
   * Static, so each call to init replaces the array for all instances; getLayoutService and
   * shutdown must only be called after init.
   */
  private static SharedletService[] s_services;

  public LayoutService getLayoutService()
  {
    // Depends on init placing the layout service last in the array.
    return (LayoutService)s_services[s_services.length - 1];
  }

  /**
   * Binds all of the session parameters into the initial context.
   */
  private void bindSessionParameters(Configuration config)
  {
    Enumeration parameterNames = config.getParameterNames();

    while (parameterNames.hasMoreElements())
    {
      String name = (String) parameterNames.nextElement();
      try
      {
        // Each parameter is bound as session_param/<name>; for example, meetingID becomes
        // session_param/meetingID. A failed bind is logged and the remaining parameters are still
        // bound.
        m_initContext.bind("session_param/" + name, config.getParameter(name));
      }
      catch (NamingException e)
      {
        LogManager.err("SharedletFramework", "Unable to bind session parameter " + name, e);
      }
    }
  }

  /**
   * Initialize the sharedlet session.  This must occur before services are initialized
   */
  private void initSession() throws NamingException
  {
    String userIDStr       = m_config.getParameter("user.ID");
    String firstName       = m_config.getParameter("user.firstName");
    String lastName        = m_config.getParameter("user.lastName");

    // Bind the session parameters
    UserIDImpl userID = new UserIDImpl(userIDStr);
    UserImpl user = new UserImpl(firstName, lastName, userID);
    try {
      this.m_initContext.bind("session_param/user", user);
    }catch(NamingException ex) {
      LogManager.err("SharedletFramework", "Directory Service Error!", ex);
    }
    bindSessionParameters(m_config);

    // Init the log manager
    String logLevel        = m_config.getParameter("loglevel");
    // loglevel must hold an integer. A missing or non-numeric value throws, and init catches and
    // logs it, so initServices is then never reached.
    LogManager.setLevel(Integer.parseInt(logLevel));

  }

  /**
   * Searches depth first through the class's interfaces and then its superclass for a type whose
   * direct parent is SharedletService. It returns that type's name as cut by
   * StringUtil.lastSubstring at '.', or null if no path leads to SharedletService.
   */
  private String findBaseInterface(Class c)
  {
    Class[] interfaces = c.getInterfaces();
    Class[] checkClasses = new Class[interfaces.length + 1];
    System.arraycopy(interfaces, 0, checkClasses, 0, interfaces.length);
    checkClasses[checkClasses.length - 1] = c.getSuperclass();
    String name = null;
    for (int i = 0; i < checkClasses.length; ++i)
    {
      // Interfaces and Object have no superclass
      if (checkClasses[i] == null)
        continue;

      if (checkClasses[i].getName().equals("com.zenvotro.sharedlet.SharedletService"))
      {
        // Found it!
        return StringUtil.lastSubstring(c.getName(), '.');
      }
      else
      {
        // Check this guy
        name = this.findBaseInterface(checkClasses[i]);
        // The first match wins, so interfaces are searched ahead of the superclass.
        if (name != null)
          break;
      }
    }
    return name;
  }

  /**
   * Initialize all the services
   */
  private void initServices() throws NamingException
  {
    // A service is bound only after its own init returns, so during init it can look up only the
    // services that come earlier in the array.
    for (int i = 0; i < s_services.length; ++i)
    {
      String interfaceName = this.findBaseInterface(s_services[i].getClass());
      if (interfaceName == null)
      {
        LogManager.err("Main", "Service does not implement SharedletService");
      }
      else
      {
        try
        {
          s_services[i].init();
          m_initContext.bind("services/" + interfaceName, s_services[i]);
          LogManager.log("Main", "Added service 'services/" + interfaceName + "'");
          System.gc();
        }
        catch (Exception e)
        {
          // A NamingException propagates to init, which logs it. Any other exception shows an
          // error dialog and stops the loop, so the remaining services are neither initialized nor
          // bound.
          if (e instanceof NamingException)
          {
            throw (NamingException) e;
          }
          else
          {
            e.printStackTrace();
            (new ZenvotroMessageDialog(null, e.getMessage(), "Zenvotro Init Error", JOptionPane.ERROR_MESSAGE)).setVisible(true);
            return;
          }
        }
      }
    }
  }

  public void init(Configuration config)
  {
    // This array order is the init order; DefaultLayoutService must stay last for
    // getLayoutService.
    s_services = new SharedletService[]{
        new DefaultCommService(),
        new DefaultPersistentStoreService(),
        new DefaultSessionManager(),
        new DefaultSharedletManager(false),
        new DefaultCapabilitiesManager(),
        new DefaultLauncherService(),
        new DefaultTokenService(),
        new DefaultLayoutService()
        };

    LogManager.log(9, "Sharedlet Framework", "Initializing framework");


    // Create and use a local Context Manager rather than using the default static instance
    ContextManager ctxm = new ContextManager();
    ContextManager.setContextManager(ctxm);

    // Create and bind the initial context manager
    m_config = config;
    m_initContext = new GND_InitialContext();
    // The root context is installed first so that it remains the initial context if the meeting
    // subcontext cannot be created. On success the subcontext replaces it, so all later binds and
    // lookups are scoped to the meeting ID.
    ContextManager.setInitialContext(m_initContext);


    String meetingID = "";
    try
    {
      meetingID = m_config.getParameter("meetingID");
      m_initContext = m_initContext.createSubcontext(meetingID);
      ContextManager.setInitialContext(m_initContext);
    }
    catch(NamingException e)
    {
      LogManager.err("SharedletFramework", "Unable to create meeting context for id " + meetingID);
    }

    LoadingDialog dialog = null;
    try
    {
      dialog = new LoadingDialog();
      dialog.show();

      LogManager.log(9, "Sharedlet Framework", "Initializing session");
      initSession();


      LogManager.log(9, "Sharedlet Framework", "Initializing services");
      initServices();
    }
    catch (Exception e)
    {
      LogManager.err("Main", "Initialization error", e);
    }
    finally
    {
      // The loading dialog is disposed whether initialization succeeds or throws.
      if (dialog != null)
        dialog.dispose();
    }
  }

  public void shutdown()
  {
    // Runs in reverse of the init order, so the layout service stops first and the comm service
    // last.
    for (int i = s_services.length - 1; i >= 0; --i)
    {
      LogManager.log("SharedletFramework", "Shutting down " + s_services[i].getClass().getName());
      s_services[i].shutdown();
    }
  }
}
