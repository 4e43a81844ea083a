package com.zenvotro.sharedlet.framework;

import com.zenvotro.naming.Context;
import com.zenvotro.util.misc.LogManager;

import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.Properties;

/**
 * A <code>DefaultFileConfiguration</code> is used to read configuration values from
 * a specified file. The configuration property list can then be saved to the GND.
 *
 */
public class DefaultFileConfiguration
    implements Configuration {

  /**
   * Stays empty when the file cannot be read, so every getParameter gives "".
   */
  private Properties m_properties;
  private String m_fileName;
  private boolean m_isValid;

  /**
   * Constructs a <code>DefaultFileConfiguration</code> from the passed in file.
   * Any corresponding system properties <i>override</i> the file contents.
   *
   * @param configFile path of the configuration file
   */
  public DefaultFileConfiguration(String configFile) {

    m_properties = new Properties();
    try {
      FileInputStream fis = new FileInputStream(configFile);
      m_properties.load(fis);
      fis.close();
      LogManager.log("Config", "Loaded config from " + configFile);
      m_isValid = true;
    }
    catch (Exception e) {
      m_isValid = false;
      LogManager.err("Config", "Unable to load config file " +
                     configFile, e);
    }
    // Runs even when loading failed, though with no keys there is nothing to override.
    overrideFileConfig();

    // Let subclass override as necessary
    userConfig();
  }

  /**
   * Returns <code>true</code> if the configuration file was loaded.
   */
  public boolean isValid() {
    return m_isValid;
  }

  /**
   * User configuration is not performed for <code>DefaultFileConfiguration</code>.
   * Subclasses should override this method to add additional application specific
   * initialization.
   */
  public void userConfig() {
  }

  // Override any values that are set as system properties
  private void overrideFileConfig() {
    LogManager.log("Config", "Overriding with system properties...");
    // Only keys already in the file are checked; a system property not named there is ignored, and
    // an empty one never overrides.
    Enumeration enumeration = m_properties.keys();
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
   * properties. They are bound in the context under 'session_param/<name>'
   *
   * @param context context in which to bind parameters
   * @see com.zenvotro.sharedlet.framework.Configuration#buildGND(Context)
   */
  public void buildGND(Context context) {
    Enumeration enumeration = m_properties.keys();
    while (enumeration.hasMoreElements()) {
      String name = (String) enumeration.nextElement();
      try {
        // A bind failure, such as a name already bound, is logged and the loop goes on to the next
        // key.
        context.bind("session_param/" + name, m_properties.getProperty(name));
      }
      catch (Exception e) {
        LogManager.err("Config", "Unable to bind session parameter " + name, e);
      }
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
   * <code>ConfigurationDialog</code> to set the inital configuration values to be
   * used by the <code>Configuration</code> instance.
   *
   * @param param parameter name
   * @param value parameter value
   */
  public void setParameter(String param, String value) {
    m_properties.put(param, value);
  }

  /**
   * Returns the value of the specified parameter.
   *
   * @param param parameter name
   * @return parameter value. An empty string is returned if there is no matching
   *   parameter.
   */
  public String getParameter(String param) {
    // Missing and empty values look the same to callers.
    String value = m_properties.getProperty(param);
    if (value != null) {
      return value;
    }
    else {
      return "";
    }
  }
}
