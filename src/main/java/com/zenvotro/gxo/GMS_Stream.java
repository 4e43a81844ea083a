package com.zenvotro.gxo;

/**
 * A named message stream: every broadcast reaches all of its subscribers.
 */
public interface GMS_Stream {
  public GMS_StreamPublisher createPublisher() throws GXO_Exception;
  public GMS_StreamSubscriber createSubscriber() throws GXO_Exception;
  /**
   * Gives the destination of a request; the capabilities manager passes a multicast selector.
   */
  public GMS_Destination findDestination(GMS_DestinationSelector selector) throws GXO_Exception;
}
