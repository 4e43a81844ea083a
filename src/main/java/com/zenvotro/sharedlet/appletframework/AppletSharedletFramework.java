/*
 * Creates the applet's fixed set of services, starts them in a set order and stops them in
 * reverse. init fills a static array with service instances, installs a naming context manager and
 * an initial context, then moves into a subcontext named by the meetingID parameter. While a
 * loading dialog is shown, initSession sets the log level and binds every configuration parameter
 * under session_param/. initServices then calls init on each service and binds it under services/.
 * shutdown needs init to have run first, because it reads the static array.
 */
package com.zenvotro.sharedlet.appletframework;

import com.zenvotro.naming.Context;
import com.zenvotro.naming.ContextManager;
import com.zenvotro.naming.NamingException;
import com.zenvotro.sharedlet.LayoutService;
import com.zenvotro.sharedlet.SharedletService;
import com.zenvotro.sharedlet.framework.Configuration;
import com.zenvotro.sharedlet.framework.DefaultCapabilitiesManager;
import com.zenvotro.sharedlet.framework.DefaultCommService;
import com.zenvotro.sharedlet.framework.DefaultLauncherService;
import com.zenvotro.sharedlet.framework.DefaultLayoutService;
import com.zenvotro.sharedlet.framework.DefaultPersistentStoreService;
import com.zenvotro.sharedlet.framework.DefaultSessionManager;
import com.zenvotro.sharedlet.framework.DefaultTokenService;
import com.zenvotro.sonicmq.GND_InitialContext;
import com.zenvotro.util.misc.LogManager;
import com.zenvotro.util.misc.StringUtil;
import com.zenvotro.util.ui.ZenvotroMessageDialog;
import com.zenvotro.util.ui.LoadingDialog;

import java.util.Enumeration;

import javax.swing.JOptionPane;

public class AppletSharedletFramework {
    private Context m_initContext;
    private Configuration m_config;
    /**
     * Static, so every instance shares it and each init call replaces it. Ten slots are allocated
     * but only 0 to 7 are filled, and initServices stops at the first null slot.
     */
    private static SharedletService[] s_services;

    /**
     * Index 7 holds the DefaultLayoutService only after init() has run; before that the static
     * array is null and this throws.
     */
    public LayoutService getLayoutService() {
        return (LayoutService) s_services[7];
    }

    /**
     * A failed bind is logged and the loop carries on, so one bad parameter does not block the
     * others.
     */
    private void bindSessionParameters(Configuration config) {
        for (Enumeration e = config.getParameterNames(); e.hasMoreElements(); ) {
            String name = (String) e.nextElement();
            try {
                m_initContext.bind("session_param/" + name, config.getParameter(name));
            } catch (NamingException ne) {
                LogManager.err("AppletSharedletFramework", "Unable to bind session parameter " + name, ne);
            }
        }
    }

    private void initSession() throws NamingException {
        // set the loglevel
        String loglevel = m_config.getParameter("loglevel");
        try {
            // A missing or empty level writes "0" back into the config before the parameters are
            // bound, so session_param/loglevel is bound as "0". A non-numeric value is logged and
            // leaves the current level unchanged.
            if (loglevel != null && loglevel.length() > 0) {
                LogManager.setLevel(Integer.parseInt(loglevel));
            } else {
                m_config.setParameter("loglevel", 0 + "");
                LogManager.setLevel(0);
            }
            LogManager.log(0, "AppletSharedletFramework", "Log level set to " + loglevel);
        } catch (NumberFormatException nfe) {
            LogManager.err("AppletSharedletFramework", "Invalid loglevel: " + loglevel);
        }

        // Bind session parameters
        bindSessionParameters(m_config);
    }

    /**
     * Searches depth-first, checking interfaces before the superclass, and the first match wins.
     * The result comes from the name of the type whose direct supertype is SharedletService. For
     * example, a class implementing LayoutService, where LayoutService extends SharedletService,
     * resolves through LayoutService. Returns null if SharedletService is never reached.
     */
    private String findBaseInterface(Class c) {
        Class[] interfaces = c.getInterfaces();
        Class[] checkClasses = new Class[interfaces.length + 1];
        System.arraycopy(interfaces, 0, checkClasses, 0, interfaces.length);
        checkClasses[checkClasses.length - 1] = c.getSuperclass();
        String name = null;
        for (int i = 0; i < checkClasses.length; i++) {
            // interfaces and Object have no superclass
            if (checkClasses[i] == null) {
                continue;
            }
            if (checkClasses[i].getName().equals("com.zenvotro.sharedlet.SharedletService")) {
                return StringUtil.lastSubstring(c.getName(), '.');
            } else {
                name = findBaseInterface(checkClasses[i]);
                if (name != null) {
                    break;
                }
            }
        }
        return name;
    }

    private void initServices() throws NamingException {
        // initialize in order the services
        for (int i = 0; i < s_services.length && s_services[i] != null; ++i) {
            String interfaceName = findBaseInterface(s_services[i].getClass());
            if (interfaceName != null) {
                try {
                    // init runs before bind, so a service whose init fails is never bound.
                    s_services[i].init(); //throws Exception
                    m_initContext.bind("services/" + interfaceName, s_services[i]); // throws NamingException
                    LogManager.log("AppletSharedletFramework", "Added service 'services/" + interfaceName + "'");
                } catch (Exception e) {
                    if (e instanceof NamingException) {
                        // A binding failure propagates to init's catch. Any other failure shows a
                        // dialog and returns, so the remaining services are neither initialized
                        // nor bound.
                        throw ((NamingException) e);
                    } else {
                        new ZenvotroMessageDialog(null, e.getMessage(), "Zenvotro Init Error", JOptionPane.ERROR_MESSAGE).setVisible(true);
                        return;
                    }
                }
            } else {
                LogManager.err("AppletSharedletFramework", "Service does not implement SharedletService");
            }
        }
    }

    /**
     Initializes the framework.
    
     @param config parent context configuration
     */
    public void init(Configuration config) {
        // init the service array
        s_services = new SharedletService[10];

        // create interfaces in order in the array
        LogManager.log(9, "Sharedlet Framework", "Initializing framework");
        // The slot order decides the init order in initServices and the reverse order in shutdown.
        s_services[0] = new DefaultCommService();
        LogManager.log(9, "AppletSharedletFramework", "Loaded " + s_services[0].getClass().getName());
        s_services[1] = new DefaultSessionManager();
        LogManager.log(9, "AppletSharedletFramework", "Loaded " + s_services[1].getClass().getName());
        s_services[2] = new AppletSharedletManager();
        LogManager.log(9, "AppletSharedletFramework", "Loaded " + s_services[2].getClass().getName());
        s_services[3] = new DefaultCapabilitiesManager();
        LogManager.log(9, "AppletSharedletFramework", "Loaded " + s_services[3].getClass().getName());
        s_services[4] = new DefaultPersistentStoreService();
        LogManager.log(9, "AppletSharedletFramework", "Loaded " + s_services[4].getClass().getName());
        s_services[5] = new DefaultLauncherService();
        LogManager.log(9, "AppletSharedletFramework", "Loaded " + s_services[5].getClass().getName());
        s_services[6] = new DefaultTokenService();
        LogManager.log(9, "AppletSharedletFramework", "Loaded " + s_services[6].getClass().getName());
        s_services[7] = new DefaultLayoutService();
        LogManager.log(9, "AppletSharedletFramework", "Loaded " + s_services[7].getClass().getName());

        // create a context manager for naming
        ContextManager ctxm = new ContextManager();
        ContextManager.setContextManager(ctxm);

        m_config = config;

        m_initContext = new GND_InitialContext();
        // The root context is installed first, so the framework keeps it as its context if the
        // meeting subcontext cannot be created.
        ContextManager.setInitialContext(m_initContext);

        ////
        // create the meeting-id context under the applet context
        ////
        String meetingID = "";
        try {
            meetingID = m_config.getParameter("meetingID");
            m_initContext = m_initContext.createSubcontext(meetingID);
            // AppletSharedletManager.init reads ContextManager.getInitialContext(), so its
            // sharedlets/ entries are placed under the meeting subcontext whenever that subcontext
            // exists.
            ContextManager.setInitialContext(m_initContext);
        } catch (NamingException ne) {
            LogManager.err("AppletSharedletFramework", "Unable to create meeting context for id " + meetingID);
        }

        ////
        // initialize session and services while showing a loading dialog
        ////
        LoadingDialog dialog = null;
        try {
            dialog = new LoadingDialog();
            dialog.show();

            LogManager.log(9, "AharedletFramework", "Initializing session");
            // This must run before initServices, because AppletSharedletManager.init looks up
            // session_param/sharedletList in the same context.
            initSession();

            LogManager.log(9, "ASharedletFramework", "Initializing services");
            initServices();
        } catch (Exception e) {
            // Exceptions, including binding failures, are only logged, and init returns normally
            // with whatever services were started before the failure.
            LogManager.err("AppletSharedletFramework", "Initialization error", e);
        } finally {
            // Disposed on an exception too, so the dialog does not stay on screen
            if (dialog != null) {
                dialog.dispose();
            }
        }
    }

    /**
     Shuts down the sharedlet framework and all the services currently bound.
     */
    public void shutdown() {
        // Walks all ten slots in reverse creation order and skips empty ones. Each slot that shuts
        // down cleanly is set to null, so calling shutdown again does nothing for that slot. If a
        // service throws, its slot is kept, the error is logged and the loop continues.
        for (int i = s_services.length - 1; i >= 0; --i) {
            LogManager.log("AppletSharedletFramework", "Shutting down " + s_services[i]);
            try {
                if (s_services[i] != null) {
                    s_services[i].shutdown();
                    s_services[i] = null;
                }
            } catch (Exception e) {
                LogManager.err("AppletSharedletFramework", "Unable to shutdown service: " + s_services[i], e);
            }
        }
    }
}
