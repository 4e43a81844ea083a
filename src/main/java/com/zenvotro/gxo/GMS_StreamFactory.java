package com.zenvotro.gxo;

import java.util.Properties;

/**
 * Connects to the message server (properties "host", "port" and "userid") and creates streams.
 */
public interface GMS_StreamFactory {
  /**
   * Takes the connection properties "host", "port" and "userid", each as a string.
   */
  public void setProperty(String name, String value);
  public String getConnectionID() throws GXO_Exception;
  public GMS_Stream createStream(String name, Properties properties) throws GXO_Exception;
  public void dispose();
}
