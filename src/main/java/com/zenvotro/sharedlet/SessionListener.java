package com.zenvotro.sharedlet;

/** 
  A user can register to receive Session Events as users join and
  leave the session.
 */

public
interface SessionListener {
  /**
   * A user has joined the session.
   */
  void userJoined(SessionEvent se);

  /**
   * A user has left the session.
   */
  void userLeft(SessionEvent se);
}
