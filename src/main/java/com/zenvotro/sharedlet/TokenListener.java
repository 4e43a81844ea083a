package com.zenvotro.sharedlet;

import java.util.EventListener;

/** To listen for changes of Token.
 * Implement this interface to listen to changes in the status of
 * token holders.
 * 
   <p><b>See Also:</b><br>
   <ul>
   <li>{@link Token}</li>
   </ul>

 */
public interface TokenListener extends EventListener {
  public void tokenGained(Token t);
  public void tokenLost(Token t);
  /**
   * Called with the destination user's ID as a String, not a Token.
   */
  public void tokenRequestDenied(String destinationUser);
}
