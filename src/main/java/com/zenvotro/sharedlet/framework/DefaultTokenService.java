package com.zenvotro.sharedlet.framework;

import com.zenvotro.concepts.UserID;
import com.zenvotro.gxo.GMS_Message;
import com.zenvotro.gxo.GMS_MessageListener;
import com.zenvotro.gxo.GMS_MessageReplyer;
import com.zenvotro.gxo.GMS_ObjectMessage;
import com.zenvotro.gxo.GMS_Stream;
import com.zenvotro.gxo.GMS_StreamPublisher;
import com.zenvotro.gxo.GMS_StreamSubscriber;
import com.zenvotro.gxo.GMS_TextMessage;
import com.zenvotro.gxo.GXO_Exception;
import com.zenvotro.naming.Context;
import com.zenvotro.naming.ContextManager;
import com.zenvotro.naming.NamingException;
import com.zenvotro.sharedlet.CapabilitiesManager;
import com.zenvotro.sharedlet.CapabilityListener;
import com.zenvotro.sharedlet.CommunicationService;
import com.zenvotro.sharedlet.PermissionDeniedException;
import com.zenvotro.sharedlet.Token;
import com.zenvotro.sharedlet.TokenListener;
import com.zenvotro.sharedlet.TokenService;
import com.zenvotro.util.misc.LogManager;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
* This service manages tokens within a meeting.  The basic idea is that tokens allow
* you to decide which client has the right to alter certain tokens.
* <p>Communication is centralized using the master user and all token manipulations must be
* performed by the master.
*/
public class DefaultTokenService implements TokenService, CapabilityListener, GMS_MessageListener
{

  /**
   * Base MIME type. The private and public streams are named by appending "/private" and "/public"
   * to it, and LazyInit uses it as the key for this client's role.
   */
  public static final String s_selfMIMEType = "application/x-sharedletservice-token";

  /**
   * This client's user ID. It stays null until LazyInit sets it, and incoming messages are matched
   * against it to decide whether they address this client.
   */
  protected String m_id = null;
  /**
   * Index into TokenService.s_modeNames. Only mode 0 may create tokens and answers mode queries
   * with "master". It stays 1 when no role is defined.
   */
  private short m_mode = 1;
  private Hashtable m_ownedTokens = new Hashtable();
  private Hashtable m_unownedTokens = new Hashtable();
  private Vector m_tokenListeners = new Vector();

  private Context m_context;
  private CommunicationService m_commService;
  private GMS_Stream m_streamPrivate;
  private GMS_StreamPublisher m_publisherPrivate;
  private GMS_Stream m_streamPublic;
  private GMS_StreamSubscriber m_subscriberPublic;


  public DefaultTokenService()
  {
  }

  /**
   * Initializes synchronously using the given capabilities manager.
   */
  public DefaultTokenService(CapabilitiesManager cap)
  {
    // Streams must exist before LazyInit runs, because LazyInit sends commands on the private
    // stream.
    this.initBasic();
    LazyInit init = new LazyInit(this, cap);
    // Runs on the calling thread, so the constructor can block for up to about 10 seconds while it
    // retries.
    init.run();
  }

  /**
   * @return true if this client owns the specified token.
   */
  public boolean isOwned(String tokenName)
  {
    synchronized(m_ownedTokens)
    {
      return (m_ownedTokens.get(tokenName) != null);
    }
  }

  /**
   * Create a global token.
   */
  public void createToken(String name) throws PermissionDeniedException
  {
    // Only mode 0 may create tokens. The request is broadcast and nothing is added to the local
    // maps here.
    if (m_mode != 0)
    {
      throw new PermissionDeniedException();
    }
    LogManager.log(7, "TokenService", "Sending create token request for " + name);
    this.sendCommand("create", name, null);
  }

  /**
   * Returns the named token, whether owned or not, or null if none is known.
   */
  public Token getToken( String name )
  {
    // Owned tokens are checked first, so a name present in both maps resolves to the owned copy.
    Token t = (Token)m_ownedTokens.get(name);
    if (t == null)
    {
      t = (Token)m_unownedTokens.get(name);
    }
    return(t);
  }

  /**
   * inform the remote site that the specified token is owned by the recipient.
   */
  public void giveToken(String token, String dst)
  {
    // Check our local data to see if we have ths token.
    Token t = (Token)m_ownedTokens.remove(token);
    // The command below is sent whether or not this client holds the token. Only the local
    // bookkeeping and listener notification depend on holding it.
    if (t != null)
    {
      // The token is kept as unowned so that getToken still finds it after it is handed over.
      m_unownedTokens.put(token, t);
      this.fireTokenLost(t);
      LogManager.log("TokenService", "Give my token '"+token+"' to: " + dst);
    }
    else
    {
      LogManager.log("TokenService", "Give token '"+token+"' that I don't have to: " + dst);
    }


    // Forward the command to the remote sharedlet.
    this.sendCommand("give", token, dst);
  }

  /**
   * Notifies the master that we are no longer the owner of the specified token.
   */
  public void releaseToken(String name)
  {
    // Unlike giveToken, a "release" command is sent only for a token this client holds.
    Token t = (Token)m_ownedTokens.remove(name);
    if (t != null)
    {
      m_unownedTokens.put(name, t);
      this.fireTokenLost(t);
      this.sendCommand("release", name, null);
      LogManager.log("TokenService", "Releasing token " + t);
    }
    else
    {
      LogManager.err("TokenService", "Attempting to release token that I don't have: " + name);
    }
  }

  /**
   * Notifies the master that we would like to gain the specified token.
   */
  public void requestToken(String name)
  {
    this.sendCommand("request", name, null);
  }

  public short getMode()
  {
    return m_mode;
  }

  public void initBasic()
  {
    m_context = ContextManager.getInitialContext();
    try
    {
      // If any step fails, the error is only logged and the remaining stream fields stay null.
      m_commService = (CommunicationService) m_context.lookup("services/CommunicationService");

      // Setup streams
      m_streamPrivate = m_commService.findStream(s_selfMIMEType + "/private");
      if (m_streamPrivate == null)
        m_streamPrivate = m_commService.createStream(s_selfMIMEType + "/private");
      m_publisherPrivate = m_streamPrivate.createPublisher();

      m_streamPublic = m_commService.findStream(s_selfMIMEType + "/public");
      if (m_streamPublic == null)
        m_streamPublic = m_commService.createStream(s_selfMIMEType + "/public");
      // Commands are published on the private stream but received on the public one.
      m_subscriberPublic = m_streamPublic.createSubscriber();
      m_subscriberPublic.setMessageListener(this);
    }
    catch (NamingException e)
    {
      LogManager.err("TokenService", "Unable to initialize.  Can't find prerequiste service.", e);
    }
    catch (GXO_Exception e)
    {
      LogManager.err("TokenService", "Unable to initialize stream", e);
    }
  }

  /**
   * Called from within a thread as other services may not be ready when this is called.
   */
  public void init()
  {
    // Streams are set up on the caller's thread. The lookups that need other services wait in a
    // separate thread.
    this.initBasic();
    Thread t = new Thread(new LazyInit(this));
    t.start();
  }

  public void shutdown()
  {
    // Each owned token goes through releaseToken, so listeners hear tokenLost and a "release"
    // command is sent for each token.
    Enumeration enumeration = m_ownedTokens.elements();
    while (enumeration.hasMoreElements())
    {
      Token t = (Token)enumeration.nextElement();
      this.releaseToken(t.getName());
    }
  }

  /**
   * Suspend does nothing for this sharedlet.
   */
  public void suspend(){}

  /**
   * Resume does nothing for this sharedlet.
   */
  public void resume(){}

  public void addTokenListener(TokenListener l)
  {
    m_tokenListeners.addElement(l);

    // Allow listener to take action for all tokens currently owned.
    if (m_ownedTokens.size() > 0)
    {
      // fireTokenGained notifies every registered listener, so listeners added earlier receive
      // these gains again as well.
      Enumeration enumeration = m_ownedTokens.elements();
      while(enumeration.hasMoreElements())
      {
        Token t = (Token)enumeration.nextElement();
        this.fireTokenGained(t);
      }
    }
  }

  public void removeTokenListener(TokenListener l)
  {
    m_tokenListeners.removeElement(l);
  }

  public void onMessage(GMS_Message msg)
  {
    try
    {
      // "c" holds the command and "id" the user ID the message concerns.
      String command = (String)msg.getProperty("c");
      String id = (String)msg.getProperty("id");

      // Commands addressed to this client.
      if (id.equals(m_id))
      {
        // Release a token
        if (command.equals("release"))
        {
          GMS_TextMessage txtMsg = (GMS_TextMessage)msg;
          String tokenName = txtMsg.getText();
          this.releaseToken(tokenName);

          LogManager.log(7, "TokenService", "Released token " + tokenName);
        }
        // Someone is granting a token to us.
        else if (command.equals("grant"))
        {
          GMS_ObjectMessage objMsg = (GMS_ObjectMessage)msg;
          Token t = (Token)objMsg.getObject();

          // A second grant of a held token replaces the stored copy, which may carry a newer ID,
          // without notifying listeners again.
          if (m_ownedTokens.get(t.getName()) == null)
          {
            m_ownedTokens.put(t.getName(), t);
            this.fireTokenGained(t);
            LogManager.log(7, "TokenService", "Gained token " + t);
          }
          else
          {
            m_ownedTokens.put(t.getName(), t);
            LogManager.log(7, "TokenService", "Already had " + t + ". Got again token " + t);
          }
        }
        // We got denied token
        else if (command.equals("denied"))
        {
          GMS_TextMessage txtMsg = (GMS_TextMessage)msg;
          String tokenName = txtMsg.getText();
          LogManager.log(7, "TokenService", "Denied token " + tokenName);
          this.fireTokenDenied(tokenName);
        }
        // Indicates the current token status of all remote clients.
        else if (command.equals("status"))
        {
          // The status payload is a Vector of Token objects.
          Vector existingTokens = (Vector)((GMS_ObjectMessage)msg).getObject();
          this.updateTokenList(existingTokens);
        }
        // Master wants to know the mode of this guy.
        else if (command.equals("query-mode"))
        {
          LogManager.log(7, "TokenService", "Received mode request...sending " + TokenService.s_modeNames[m_mode]);
          // The reply carries this client's own ID. It is "master" only in mode 0.
          if (m_mode == 0)
          {
            this.sendCommand("master", m_id, null);
          }
          else
          {
            this.sendCommand("nomaster", m_id, null);
          }
        }
      }
      else
      {
        // Keep track of tokens owned by others.
        if (command.equals("grant"))
        {
          GMS_ObjectMessage objMsg = (GMS_ObjectMessage)msg;
          Token grantedToken = (Token)objMsg.getObject();

          Token myToken = (Token)m_ownedTokens.get(grantedToken.getName());
          if (myToken != null)
          {
            // Token IDs order grants. A grant to someone else with a higher ID supersedes ours;
            // equal or lower IDs leave ours in place. For example, holding {pen:3} and seeing
            // {pen:4} granted elsewhere loses pen.
            if (myToken.getID() < grantedToken.getID())
            {
              m_ownedTokens.remove(myToken.getName());
              m_unownedTokens.put(grantedToken.getName(), grantedToken);
              this.fireTokenLost(myToken);
              LogManager.log(7, "TokenService", "Found someone else has newer token " + grantedToken + " when I only have " + myToken);
            }
          }
          // Only add if we didn't aready have one.
          else if (!m_unownedTokens.contains(grantedToken))
          {
            m_unownedTokens.put(grantedToken.getName(), grantedToken);
          }
        }
      }
    }
    catch (GXO_Exception e)
    {
      LogManager.err("TokenService", "Unable to decipher message", e);
    }
  }

  public void onRequest(GMS_Message msg, GMS_MessageReplyer replyer)
  {
  }

  /**
   * @return MIME type for the public broadcast channel.
   */
  public String getSharedletMIME()
  {
    return s_selfMIMEType;
  }

  public void roleChanged(String roleName)
  {
    // The role is announced only when the mode actually changes.
    short oldMode = m_mode;
    this.setMode(roleName);

    if (oldMode == m_mode)
    {
      // nothing left to do...we are both master or both slave.
      return;
    }

    // Announce the new role.
    if (roleName.toLowerCase().equals("master"))
    {
      this.sendCommand("master", m_id, null);
    }
    else
    {
      this.sendCommand("nomaster", m_id, null);
    }
  }

  public void remoteCapabilityChanged(String capability, boolean enabled, UserID userid)
  {
  }

  public void capabilityChanged(String capability, boolean enabled)
  {
  }

  /**
   * Occurs when this site can do something different.
   * @param t the token gained
   */
  protected void fireTokenGained( Token t )
  {
    // Each listener's exception is logged, so the remaining listeners are still notified.
    Enumeration enumeration = m_tokenListeners.elements();
    while (enumeration.hasMoreElements())
    {
      TokenListener l = (TokenListener)enumeration.nextElement();
      try
      {
        l.tokenGained(t);
      }
      catch (Exception e)
      {
        LogManager.err("TokenService","Got exception firing token gained for "+t,e);
      }
    }
  }

  protected void fireTokenLost( Token t )
  {
    Enumeration enumeration = m_tokenListeners.elements();
    while (enumeration.hasMoreElements())
    {
      TokenListener l = (TokenListener)enumeration.nextElement();
      try
      {
        l.tokenLost(t);
      }
      catch (Exception e)
      {
        LogManager.err("TokenService","Got exception firing token lost for "+t,e);
      }
    }
  }

  /**
   * Notifies listeners that a token request was denied.
   */
  protected void fireTokenDenied(String token)
  {
    // Exceptions from listeners are not caught here. A throwing listener skips the later ones, and
    // the exception reaches the caller.
    Enumeration enumeration = m_tokenListeners.elements();
    while (enumeration.hasMoreElements())
    {
      TokenListener l = (TokenListener)enumeration.nextElement();
      l.tokenRequestDenied(token);
    }
  }

  private void updateTokenList(Vector tokens)
  {
    Enumeration enumeration = tokens.elements();
    while (enumeration.hasMoreElements())
    {
      Token t = (Token)enumeration.nextElement();
      // only save if the token doesn't already exist
      if (!m_ownedTokens.contains(t) && !m_unownedTokens.contains(t))
      {
        m_unownedTokens.put(t.getName(), t);
      }
    }
  }

  protected void setMode(String modeName)
  {
    // Only lower-case entries can match. An unknown name leaves m_mode unchanged.
    for (short i=0; i<TokenService.s_modeNames.length; i++)
    {
      if (modeName.toLowerCase().equals(TokenService.s_modeNames[i]))
      {
        m_mode = i;
      }
    }
  }

  protected void sendCommand(String command, String name, String target)
  {
    GMS_TextMessage msg  = null;

    try
    {
      msg = (GMS_TextMessage)m_publisherPrivate.createMessage((short) 0, (short) 1);
      msg.setText(command);

      // A null or empty name or target is omitted from the message rather than sent as an empty
      // property.
      if (name != null && name.length() > 0) msg.setProperty("1", name);
      if (target != null && target.length() > 0) msg.setProperty("2", target);

      // "id" carries the sender's own ID.
      msg.setProperty("id", m_id);
      m_publisherPrivate.broadcast(msg);
      LogManager.log("TokenService", "Send command '"+command+"("+name+")");
    }
    catch (GXO_Exception e)
    {
      // Send failures are only logged; callers are not told.
      LogManager.err("TokenService","Failed to send command '"+command+"("+name+")");
    }
  }
}
