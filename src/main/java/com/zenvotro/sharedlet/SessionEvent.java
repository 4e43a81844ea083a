package com.zenvotro.sharedlet;

import com.zenvotro.concepts.User;

import java.util.EventObject;

/**
 * Tells of a user who joined or left the session.
 */
public class SessionEvent extends EventObject {
  public SessionEvent(User user) {
    super(user);
  }

  /**
   * The user is the event source; EventObject rejects a null source.
   */
  public User getUser() {
    return (User) getSource();
  }
}
