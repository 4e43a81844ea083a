package com.zenvotro.gxo;

/**
 * Receives the messages of a subscriber; a request comes with the replyer that answers it.
 */
public interface GMS_MessageListener {
  public void onMessage(GMS_Message message);
  /**
   * Answer through the replyer; without an answer the requester gets null after its timeout.
   */
  public void onRequest(GMS_Message message, GMS_MessageReplyer replyer);
}
