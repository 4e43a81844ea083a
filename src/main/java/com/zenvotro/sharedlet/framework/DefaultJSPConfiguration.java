package com.zenvotro.sharedlet.framework;

import com.zenvotro.concepts.User;
import com.zenvotro.naming.Context;
import com.zenvotro.naming.NamingEnumeration;
import com.zenvotro.naming.NamingException;
import com.zenvotro.sonicmq.UserIDImpl;
import com.zenvotro.sonicmq.UserImpl;
import com.zenvotro.util.misc.LogManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;

/**
 * A <code>DefaultJSPConfiguration</code> is used to read configuration values
 * from a specified URL.
 * Once parsed, the configuration parameter list can be saved to the GND.
 *
 */
public class DefaultJSPConfiguration
    implements Configuration {

  private Properties m_properties;
  private boolean m_isValid;

  /**
   * Constructs a DefaultJSPConfiguration from the URL. Any corresponding
   * system properties <i>override</i> the page contents.
   *
   * @param jspURL URL of the configuration page
   */
  public DefaultJSPConfiguration(String jspURL) {
    // Empty properties and isValid false when the URL cannot be read.
    m_properties = new Properties();

    try {
      URL url = new URL(jspURL);
      InputStream input = url.openStream();
      m_properties.load(input);
      input.close();
      m_isValid = true;
      LogManager.log("Config", "Loaded config from " + url);
    }
    catch (Exception e) {
      LogManager.err("Config", "Unable to load config jsp page ");
      m_isValid = false;
    }
    // Only keys the page supplied can be overridden by a non-empty system property.
    overrideJSPConfig();

    // Let subclass override if necessary
    userConfig();
  }

  /**
   * Returns <code>true</code> if the configuration page was loaded.
   */
  public boolean isValid() {
    return m_isValid;
  }

  /**
   * User configuration is not performed for <code>DefaultJSPConfiguration</code>.
   * Subclasses should override this method to add additional application specific
   * initialization.
   */
  public void userConfig() {
  }

  // Override any values that are set as system properties
  private void overrideJSPConfig() {
    Enumeration enumeration;
    LogManager.log("Config", "Overriding with system properties...");
    enumeration = m_properties.keys();
    while (enumeration.hasMoreElements()) {
      String key = (String) enumeration.nextElement();
      String sysVal = System.getProperty(key);
      if (sysVal != null && sysVal.length() > 0) {
        m_properties.put(key, sysVal);
        LogManager.log("Config", "   [Override w/ System property]" + key + " = " + sysVal);
      }
    }
  }

  /**
   * Saves the configuration parameters that may have picked up by the system
   * properties. They are bound in the context under "session_param/<name>".
   * Parameters beginning with the keyword 'invitee' are expected to be properly
   * encoded User instances; these are saved as User concept objects.
   *
   * @param context context in which to bind parameters
   * @see com.zenvotro.sharedlet.framework.Configuration#buildGND(Context)
   */
  public void buildGND(Context context) {
    Enumeration enumeration = m_properties.keys();

    while (enumeration.hasMoreElements()) {
      String name = (String) enumeration.nextElement();
      try {
        // Invitee values are parsed into User objects; every other key is bound as plain text.
        if (name.startsWith("invitee/")) {
          User u = createUser(name, m_properties.getProperty(name));
          LogManager.log(8, "JSPConfig", "Found Invittee: " + u);
          context.bind("session_param/" + name, u);
        }
        else if (name == null || name.length() == 0) {
          // do nothing
        }
        else { // it is just a normal session parameter, not an invitee
          try {
            context.bind(
                "session_param/" + name, m_properties.getProperty(name));
          }
          catch (NamingException e) { // it is ok; it  had existed before.
            LogManager.log(
                "JSPConfiguration", "Parameter " + name + " already exist.");
          }
        }
      }
      catch (Exception e) {
        LogManager.err("Config", "Unable to bind session parameter " + name, e);
      }
    }

    // Now fix up the host's and make prepare the GND properly
    try {
      // Each name under session_param/host must end up as an invitee whose role is "host".
      NamingEnumeration ne = context.list("session_param/host");
      while (ne.hasMoreElements()) {
        String hostName = (String) ne.nextElement();
        User host = null;
        try {
          host = (User) context.lookup("session_param/invitee/" + hostName);
        }
        catch (NamingException e) {
          // A host missing from the invitees is built from its host entry and bound as an invitee.
          host = createUser(hostName,
                            (String) context.lookup("session_param/host/" + hostName));
          context.bind("session_param/invitee/" + hostName, host);
          LogManager.log("JSPConfig", "Created Host User: " + host);
        }
        // Set after binding, on the same object stored in the context.
        host.setProperty("role", "host");
        LogManager.log("JSPConfig", "Found host: " + host);
      }
    }
    catch (NamingException e) {
      // One failed lookup ends the whole host loop.
      LogManager.err("JSPConfig", "unable to find host or set it's role", e);
    }
  }

  /**
   * Returns an enumeration of parameter names. This enumeration should be used
   * to save parameters to the GND.
   *
   * @return enumeration of parameter names
   */
  public Enumeration getParameterNames() {
    return m_properties.keys();
  }

  /**
   * Sets a parameter. Typically this would be used by the
   * <code>ConfigurationDialog</code> to set the inital configuration values to
   * be used by the <code>Configuration</code> instance.
   *
   * @param paramName parameter name
   * @param paramValue parameter value
   */
  public void setParameter(String paramName, String paramValue) {
    m_properties.put(paramName, paramValue);
  }

  /**
   * Returns the value of the specified parameter.
   *
   * @param paramName parameter name
   * @return parameter value. An empty string is returned if there is no matching
   *   parameter.
   */
  public String getParameter(String paramName) {
    String value = m_properties.getProperty(paramName);
    if (value != null) {
      return value;
    }
    else {
      return "";
    }
  }

  // The user info is stored as a Properties string enclosed in brackets.
  // Create a User object from this and set the roles property
  protected User createUser(String userID, String userInfo) {
    // The list of properties has to use [\n] instead of ','
    userInfo = userInfo.replace(',', '\n');

    Properties p = new Properties();
    byte[] b = userInfo.getBytes();
    try {
      // The +- 2 is to chop the brackets
      p.load(new ByteArrayInputStream(b, 1, b.length - 2));
    }
    catch (IOException e) {
      e.printStackTrace();
    }
    String firstName = (String) p.get("FIRSTNAME");
    String lastName = (String) p.get("LASTNAME");
    // The user id is the part after the first '/'
    String id = userID.substring(userID.indexOf('/') + 1, userID.length());
    String role = (String) p.get("roles.current");
    if (role == null) {
      role = "participant";
    }
    // Only when both names are missing is the first name set to "<unknown>".
    if (firstName == null && lastName == null) {
      // kinda worthless but just set arbitrary values
      firstName = "<unknown>";
      lastName = "";
    }
    else {
      if (firstName == null) {
        firstName = "";
      }
      if (lastName == null) {
        lastName = "";
      }
    }
    UserImpl user = new UserImpl(firstName, lastName, new UserIDImpl(id));
    user.setProperty("role", role);
    return user;
  }

}
