/*
 * Tracks who is in a session and exchanges presence messages over a public and a private stream
 * from the communication service. init reads this client's user and meeting IDs from the naming
 * context, finds or creates both streams and subscribes this object to the public one. sendRequest
 * then asks the server over the private stream for a configuration table, which supplies this
 * client's User, the first participant list and session_param bindings. Afterwards onMessage
 * applies "join" and "leave" object messages to the participant vector and notifies listeners, and
 * it answers "alive?" queries with "yes" until shutdown broadcasts "leave".
 */
package com.zenvotro.sharedlet.framework;

import com.zenvotro.concepts.SessionID;
import com.zenvotro.concepts.User;
import com.zenvotro.gxo.GMS_Destination;
import com.zenvotro.gxo.GMS_DestinationSelector;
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
import com.zenvotro.sharedlet.CommunicationService;
import com.zenvotro.sharedlet.PersistentStoreService;
import com.zenvotro.sharedlet.SessionEvent;
import com.zenvotro.sharedlet.SessionListener;
import com.zenvotro.sharedlet.SessionManager;
import com.zenvotro.sonicmq.GMS_MulticastDestinationSelector;
import com.zenvotro.util.misc.LogManager;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Default implementation of the SessionManager service
 *
 */
public class DefaultSessionManager implements SessionManager, GMS_MessageListener {

	/**
	 * Base name of both streams: init adds "/public" or "/private".
	 */
	private static final String s_selfMIMEType = "application/x-sharedletservice-sessionmanager";
	
	private GMS_StreamPublisher m_publisherPublic;
	private GMS_StreamPublisher	m_publisherPrivate;
	private GMS_StreamSubscriber m_subscriberPublic;

	private GMS_Stream m_streamPublic;
	private GMS_Stream m_streamPrivate;	
	
	private Context 	m_ctx;
	/**
	 * Volatile so that init's write is seen by a thread polling it in onMessage.
	 */
	private volatile boolean m_initialized = false;
	private Hashtable	m_sessionParams = new Hashtable();
	private Hashtable	m_roles = new Hashtable();
	/**
	 * Replaced as a whole by the vector the server sends; volatile so the new reference is visible
	 * to other threads.
	 */
	private volatile Vector m_participants = new Vector();
	private Vector		m_listeners = new Vector();
	private SessionID   m_sessionID;
    private User        m_myUser;
    private String		m_myUserID;
	/**
	 * Set by shutdown; after that, "alive?" queries get no reply.
	 */
	private boolean     m_shutdown = false;
    
    private PersistentStoreService m_persistentstoreservice;
    
    private String m_screenWidth = "1024";
	private String m_screenHeight = "768";

	/**
	 * @see com.zenvotro.sharedlet.SessionManager#setSessionParameter(java.lang.String, java.lang.Object)
	 */
	public void setSessionParameter(String paramName, Object obj) {
		// Hashtable throws NullPointerException for a null name or value.
		m_sessionParams.put(paramName, obj);
		}

	/**
	 * @see com.zenvotro.sharedlet.SessionManager#setSessionRole(java.lang.String, java.lang.String)
	 */
	public void setSessionRole(String sharedletAppMIME, String roleName) {
		m_roles.put(sharedletAppMIME, roleName);
		}

	/**
	 * @see com.zenvotro.sharedlet.SessionManager#addSessionListener(com.zenvotro.sharedlet.SessionListener)
	 */
	public void addSessionListener(SessionListener l) {
		m_listeners.addElement(l);
}

	/**
	 * @see com.zenvotro.sharedlet.SessionManager#removeSessionListener(com.zenvotro.sharedlet.SessionListener)
	 */
	public void removeSessionListener(SessionListener l) {
		m_listeners.removeElement(l);
		}
		
	/**
	 * @see com.zenvotro.sharedlet.SessionManager#getMyUser()
	 */
	public User getMyUser() {
		
		return m_myUser;
		}
	
	/**
	 * @see com.zenvotro.sharedlet.SessionManager#getSessionParameter(java.lang.String)
	 */
	public Object getSessionParameter(String paraName) {
	    // Guarded because Hashtable.get(null) throws NullPointerException.
	    if (paraName == null)
	        return null;
	    return m_sessionParams.get(paraName);
	    }

	/**
	 * @see com.zenvotro.sharedlet.SessionManager#getParticipants()
	 */
	public Vector getParticipants() {
	    // Returns the live internal vector, not a copy; a reference fetched before sendRequest
	    // replaces the vector no longer tracks it.
	    return m_participants;
	    }

	/**
	 * @see com.zenvotro.sharedlet.SessionManager#getSessionRoleID(java.lang.String)
	 */
	public String getSessionRoleID(String MIMEType) {
		return (String) m_roles.get(MIMEType);
	    }

	/**
	 * @see com.zenvotro.sharedlet.SessionManager#getSessionID()
	 */
	public SessionID getSessionID() {
		return m_sessionID;
	    }
	
	private void sendMessage(String type) {
	    
		try {
			// Puts the message type in property "t" and this client's user ID in the body; a send
			// failure is only logged.
			GMS_TextMessage msg = (GMS_TextMessage)m_publisherPrivate.createMessage((short) 0, (short) 1);
			msg.setProperty("t", type);
			msg.setText(m_myUserID);
			msg.setPriority(9L);
			m_publisherPrivate.broadcast(msg);
			}
			
		catch (GXO_Exception e) {
			LogManager.err("SessionManager", "Unable to send '" + type + "' message", e);
			}
		}
	    
	/* (non-Javadoc)
	 * @see com.zenvotro.gxo.GMS_MessageListener#onMessage(com.zenvotro.gxo.GMS_Message)
	 */
	public void onMessage(GMS_Message message) {
		
	/**
	     * Messages have properties
	     * t	=   join or leave depending on if user has joined or left the room
	     */
		if (!m_initialized) {
			LogManager.log("SessionManager", "Waiting for initialization before processing messages.");
			try {
				// Polls at most 50 times at 100 ms, about 5 s, then handles the message even if
				// init has not finished.
				for (int i = 0; i < 50 && !m_initialized; i++)
					Thread.sleep(100);
				}
			
			catch (InterruptedException e) {
				LogManager.log("SessionManager", "Initial request wait interrupted");
				}
			}
	    	
		if (message instanceof GMS_ObjectMessage) {
		   
			GMS_ObjectMessage objMsg = (GMS_ObjectMessage)message;

			try {
				// Property "t" picks the action, and the object payload is the affected User.
				String type = (String) objMsg.getProperty("t");
	            User u = (User) objMsg.getObject();
				if (type.equals("join")) addUser(u);
				else if (type.equals("leave")) removeUser(u);
				else LogManager.warn("SessionManager", "Received unrecognized message " + type);
				}
				
			catch ( GXO_Exception e) {
				LogManager.err("SessionManager", "Unable to extract join message user object", e);
				}
			}
		
		else if (message instanceof GMS_TextMessage) {
		
			GMS_TextMessage txtMsg = (GMS_TextMessage)message;
			
			try {
				String msgStr = txtMsg.getText();

				// Only "alive?" gets an answer; "yes" replies from other clients are dropped and
				// any other text is logged.
				if (msgStr.equals("alive?")) {
			
					// Once shutdown has broadcast "leave", no "yes" goes out.
					if (m_shutdown) {	
						LogManager.warn("SessionManager", "Shutdown but still receiving keep alive.  Not responding");
						return;
					}
	
					String time = (String)txtMsg.getProperty("time");
					LogManager.log("SessionManager", "Responding to alive query for @ " + time);
					sendMessage("yes");
				    }

				// "yes" replies from other clients are ignored
				else if (!msgStr.equals("yes")) {
					LogManager.warn("SessionManager", "Received unrecognized text message " + txtMsg);
				    }
				}
			
			catch (GXO_Exception e) {
			LogManager.err("SessionManager", "Unable to extract server querying message", e);
				}
		} 
}

	public void onRequest(GMS_Message message, GMS_MessageReplyer replyer) {

		}
	
	/**
	 * The session handler does the following:  
	 * It intializes this application with the configuration and parameters
	 * needed for this meeting.  This includes parameters for sharelets
	 * and more importantly, the initial attendance list
	 * 
	 * @see com.zenvotro.sharedlet.SessionManager#init()
	 */
	public void init() throws Exception {
		
	
		m_ctx = ContextManager.getInitialContext();

		// First, let's get my own user ID and the meeting ID
        try {
            // Only a missing user ID is rethrown; when just the meeting ID is missing, m_sessionID
            // stays null and init goes on.
            m_myUserID = (String) m_ctx.lookup("session_param/user.ID");
            m_sessionID = new SessionIDImpl((String) m_ctx.lookup("session_param/meetingID"));
		}
        
        catch (NamingException e) {
            LogManager.err("SessionManager", "Unable to get my user object or meeting id", e);
            // The server is asked for the configuration by user ID
            if (m_myUserID == null)
                throw e;
			}

	try {	
            CommunicationService communicationService = (CommunicationService)m_ctx.lookup("services/CommunicationService");
	    
			// Looks up an existing stream and creates one only when none is found, so every client
			// uses the same "/public" and "/private" streams.
			m_streamPublic = communicationService.findStream(s_selfMIMEType + "/public");
			m_streamPrivate = communicationService.findStream(s_selfMIMEType + "/private");
            
            if (null == m_streamPublic)
				m_streamPublic = communicationService.createStream(s_selfMIMEType + "/public");
			
            if (null == m_streamPrivate)
				m_streamPrivate = communicationService.createStream(s_selfMIMEType + "/private");

			m_publisherPublic  = m_streamPublic.createPublisher();	
			m_publisherPrivate  = m_streamPrivate.createPublisher();	
		
			// onMessage only receives what arrives on the public stream, through this subscriber.
			m_subscriberPublic= m_streamPublic.createSubscriber();  
	        m_subscriberPublic.setMessageListener(this);
			}
            
            catch (NamingException e) {
                LogManager.err("SessionManager", "Unable to locate communication service", e);
            }
            
			catch (GXO_Exception e) {
				LogManager.err("SessionManager", "Unable to initialize stream", e);
			    }
		
		// If stream setup failed above, the private publisher is null; sendRequest catches the
		// resulting errors, retries, and then throws, so init still fails.
		sendRequest();
		
		m_initialized = true;
			}
	
	/**
	 * Shutdown down the session 
	 * @see com.zenvotro.sharedlet.SessionManager#shutdown()
	 */
	public void shutdown() {
	    // The flag is set before "leave" goes out, so no "alive?" arriving in between is answered.
	    m_shutdown = true;
	    sendMessage("leave");
	    LogManager.log(9,"SessionManager", "Shutdown Complete");
	    }

	/**
	 * @see com.zenvotro.sharedlet.SessionManager#suspend()
	 */
	public void suspend() {
	
	}

	/**
	 * @see com.zenvotro.sharedlet.SessionManager#resume()
	 */
	public void resume() {
		}

	/**
	 * Matches participants by user ID, not by object identity.
	 */
	protected void removeUser(User u) {
	    
	    User leftUser = null;
		Enumeration enumeration = m_participants.elements();
		
		while (enumeration.hasMoreElements()) {
			User user = (User) enumeration.nextElement();
	    
			if (user.getUserID().equals(u.getUserID())) {
		    		leftUser = user;
		    		m_participants.removeElement(leftUser);
					LogManager.log("SessionManager", "User " + leftUser.getUserID() + " has left.");
                    }
                }
                        
        // The leave event fires even when no match was found, carrying the received User.
        if (leftUser == null) {
			LogManager.err("SessionManager", "Received user left " + u.getUserID() + " and could not find in internal table.  Firing leave anyways");
            }

		fireUserLeftEvent(u);
		}

	protected void addUser(User u) {
	    
	    // A join whose user ID is already listed replaces the stored User but fires no event; for
	    // example, with [A] stored, a second join for A leaves [A'] and notifies nobody.
	    boolean duplicates = false;
		Enumeration enumeration = m_participants.elements();
		
		while (enumeration.hasMoreElements()) {
			User user = (User) enumeration.nextElement();
	    
			if (user.getUserID().equals(u.getUserID())) {
				duplicates = true;
				m_participants.removeElement(user);
				LogManager.err("SessionManager", "User " + user + " is duplicate.  Using new user info.");
				}
        	}
	    
			
		LogManager.log(8, "SessionManager", "Added user " + u);
		m_participants.addElement(u);
		 
		if (!duplicates)
			fireUserJoinedEvent(u);
		}
	
	
	/**
	 * Listeners run on the caller's thread in registration order; a runtime exception from one
	 * propagates and the later listeners are not called.
	 */
	private void fireUserJoinedEvent(User u) {
	    
		Enumeration enumeration = m_listeners.elements();
	    
		while (enumeration.hasMoreElements()) {
			SessionListener l = (SessionListener)enumeration.nextElement();
			l.userJoined(new SessionEvent(u));
			}
		}

	private void fireUserLeftEvent(User u) {
	    
		Enumeration enumeration = m_listeners.elements();
	    
		while (enumeration.hasMoreElements()) {
			SessionListener l = (SessionListener)enumeration.nextElement();
			l.userLeft(new SessionEvent(u));
			}
		}
		
	/**
	 * Sends a "request" text to the multicast destination of the private stream and waits up to
	 * 1000 ms for the participant vector.
	 */
	private void updateState() {

		GMS_ObjectMessage response = null;
	
		try {
			GMS_TextMessage requestMsg = (GMS_TextMessage)m_publisherPrivate.createMessage((short) 0, (short) 1);
			requestMsg.setText("request");
		
			GMS_DestinationSelector selector = new GMS_MulticastDestinationSelector();
			GMS_Destination dst = m_streamPrivate.findDestination(selector);
		
		response = (GMS_ObjectMessage) m_publisherPrivate.request(requestMsg, dst, 1000);	
		
		// With no response the current list is kept.
		if (response != null)
		    m_participants = (Vector) response.getObject();
		
		LogManager.log("SessionManager", "Found " + m_participants.size() + " in room already.");
	    		}
		
		catch (GXO_Exception e ) {
	    		LogManager.err("SessionManager", "Unable to update session state", e);
		    }	
		}
	
	private void sendRequest() throws Exception {
	    		
		GMS_ObjectMessage response = null;
		GMS_TextMessage requestMsg = null;
		GMS_Destination dst = null;
	    		
		try{
			// The body carries this client's user ID; setup errors are only logged, so the retries
			// below still run and end in the exception.
			requestMsg = (GMS_TextMessage)m_publisherPrivate.createMessage((short) 0, (short) 1);
			requestMsg.setText(m_myUserID);
			GMS_DestinationSelector selector = new GMS_MulticastDestinationSelector();
			dst = m_streamPrivate.findDestination(selector);
		}
		catch (Exception e ) {
					LogManager.err("SessionManager", "Unable to establish connection to server.", e);
		} 
	    	
		LogManager.log("SessionManager", "Sending request for configuration");
	    		
		// Set number of retries
		final int NUM_OF_TRIAL = 4;
		// Four attempts with a 5000 ms timeout each, so up to about 20 s of waiting before init
		// fails.
		for (int i=0; i<NUM_OF_TRIAL; i++) {

			try{
				// A failed request is printed and treated the same as no response.
				response = (GMS_ObjectMessage) m_publisherPrivate.request(requestMsg, dst, 5000);
			} catch (Exception e) {
				e.printStackTrace();
			}
		
			if (response != null) {
	    		    LogManager.log("SessionManager", "Got response from server for configuration");
				break;
			} else {
			    LogManager.err("SessionManager", "Unable to get response from server after " +
						   (i+1) + " attempts. Try again...");
				
			}
		}
		if (response == null) {
		    LogManager.err("SessionManager", "Failed to get response from server for configuration after " + NUM_OF_TRIAL +
					   " trials. Give up...");
		    throw new Exception("Cannot get configuration from server");
		}
	    		    		
		Hashtable config = null;
			
		try {
			// The table is keyed by this client's user ID for its User, by "?participants" for the
			// participant vector, and by parameter name for everything else.
			config = (Hashtable) response.getObject();	    		
		}
	
		catch (GXO_Exception e) {
            		LogManager.err("SessionManager", "Unable to parse response from server", e);
            		throw e;
	    	        }
	    		
		// Without an entry for this user ID, m_myUser is null and the next line throws a
		// NullPointerException out of init.
		m_myUser = (User) config.get(m_myUserID);
		LogManager.log("SessionManager", "Found my user object: " + m_myUser + " role: " + m_myUser.getProperty("role"));
        // Makes this client's role available to others under session_param/roles.current.
        m_ctx.bind("session_param/roles.current", m_myUser.getProperty("role"));
				
		// Now place all params in a session context
		Enumeration params = config.keys();

		while (params.hasMoreElements()) {

			String paramName = (String) params.nextElement();
			Object paramValue = config.get(paramName);
 			try {
			    // The participant vector replaces the current one; if it already holds this user,
			    // the plain Exception is not caught by the NamingException handler below and
			    // aborts init.
			    if (paramName.equals("?participants")) {	    
				m_participants = (Vector)config.get(paramName);
				
				if (m_participants.contains(m_myUser)) {
				    LogManager.err("SessionManager", m_myUser.getUserID() + " is already in this meeting");
				    throw new Exception("You've already logged in somewhere else");
				}
	    		    }
				
				else if (paramName.equals(m_myUserID))
				    continue;
				
				else 
                    m_ctx.bind("session_param/" + paramName, paramValue);	
	    		    		    	
			}	    		    		    		
			
			catch (NamingException e) {   
	        	LogManager.warn("SessionManager", "Unable to bind " + paramName + ".  Parameter probably already exists");
			}	    
		}
		
        String meetingID = null;
        
		try {
	    		// Only confirms that session_param/meetingID is bound; a failed lookup is logged
	    		// and init continues.
	    		meetingID = (String) m_ctx.lookup("session_param/meetingID");
	    		LogManager.log("SessionManager", "Successfully got configuration for meeting");
                }
		
        catch(NamingException e) {
            LogManager.err("SessionManager", "Unable to locate param meetingID", e);
        }

		try {	
			// A missing or non-numeric value is caught and logged, and the log level stays
			// unchanged.
			String loglevel = (String) m_ctx.lookup("session_param/loglevel");
			LogManager.setLevel(Integer.parseInt(loglevel));
		} catch (Exception e) {
			LogManager.err("SessionManager", "Unable to set loglevels.");
		}

		// Set here and again by init after this returns.
		m_initialized = true;
	}
}
