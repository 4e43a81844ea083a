package com.zenvotro.gxo;

/**
 * Answers one request.
 */
public interface GMS_MessageReplyer {
  /**
   * Replies here are text messages, which the requester casts to GMS_TextMessage.
   */
  public void reply(GMS_Message message) throws GXO_Exception;
}
