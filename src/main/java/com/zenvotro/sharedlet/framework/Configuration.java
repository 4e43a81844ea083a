package com.zenvotro.sharedlet.framework;

import com.zenvotro.naming.Context;

import java.util.Enumeration;

/**
 * The parameters a client starts with, and the means to save them to the GND.
 */
public interface Configuration {
  public Enumeration getParameterNames();
  public String getParameter(String name);
  public void setParameter(String name, String value);
  /**
   * Writes the parameters into the given naming context, the GND.
   */
  public void buildGND(Context context);
  public boolean isValid();
}
