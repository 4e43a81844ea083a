package com.zenvotro.sharedlet;

import com.zenvotro.concepts.SessionID;
import com.zenvotro.concepts.User;

import java.util.Vector;

/** 
    General information about the session this sharedlet is a part of.
 */


public
interface SessionManager extends SharedletService {
  /**
   * Listeners receive userJoined and userLeft as participants come and go.
   */
  public void addSessionListener(SessionListener sml);
  public void removeSessionListener(SessionListener sml);

  /** 
   * Returns the local user.
   */
  public User getMyUser();

  /** 
   * Fetches a named parameter of the session.
   */
  public Object getSessionParameter (String paramName);
  
  /**
   * Returns a vector of participants in this session.
   */
  public Vector getParticipants ();
  
  /**
   * Returns the session role ID of a given user.
   */
  public String getSessionRoleID (String userID);
  
  /**
   * Returns the ID of the current session.
   */
  public SessionID getSessionID();
    
}
