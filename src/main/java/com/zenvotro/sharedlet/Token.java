package com.zenvotro.sharedlet;

import java.io.Serializable;

/** 
  Represents a token for token passing service.
 
 <p><b>See Also:</b><br>
 <ul>
 <li>{@link TokenListener}</li>
 </ul>
 */

public interface Token extends Serializable {
  /**
   * Serializable so tokens can be passed between participants.
   */
  long getID();
  String getName();
}
