package com.zenvotro.gxo;

/**
 * Creates and sends messages on a stream.
 */
public interface GMS_StreamPublisher {
  /**
   * kind 1 gives a GMS_TextMessage, 2 a GMS_ObjectMessage.
   */
  public GMS_Message createMessage(short type, short kind) throws GXO_Exception;
  /**
   * Reaches every subscriber, the sender's own included, so receivers must filter by address.
   */
  public void broadcast(GMS_Message message) throws GXO_Exception;
  /**
   * Sends the message to the destination and returns the first reply, or null when none came
   * within timeout milliseconds.
   */
  public GMS_Message request(GMS_Message message, GMS_Destination destination, long timeout) throws GXO_Exception;
}
