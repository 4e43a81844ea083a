package com.zenvotro.gxo;

/**
 * Receives the messages of a stream.
 */
public interface GMS_StreamSubscriber {
  /**
   * DefaultCapabilitiesManager registers itself here and receives both broadcasts and requests.
   */
  public void setMessageListener(GMS_MessageListener listener) throws GXO_Exception;
}
