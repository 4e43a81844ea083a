/*
 * Looks up the local user ID and application role in the initial naming context, picks master mode
 * when that role is "host", then fills per-MIME-type tables of role, capabilities and moderatable
 * elements through loadRoles before joining the capabilities stream. Local queries read those
 * tables; enabling or disabling a capability edits them and tells the capability listeners. Remote
 * setters first check the local mode, then broadcast a command; remote getters send a request and
 * wait for the first reply. Incoming messages and requests are acted on only when their "id"
 * equals the local user ID, so each client changes or reports only its own state.
 */
package com.zenvotro.sharedlet.framework;

import com.zenvotro.concepts.UserID;
import com.zenvotro.gxo.GMS_Message;
import com.zenvotro.gxo.GMS_MessageListener;
import com.zenvotro.gxo.GMS_MessageReplyer;
import com.zenvotro.gxo.GMS_Stream;
import com.zenvotro.gxo.GMS_StreamPublisher;
import com.zenvotro.gxo.GMS_StreamSubscriber;
import com.zenvotro.gxo.GMS_TextMessage;
import com.zenvotro.gxo.GXO_Exception;
import com.zenvotro.naming.Context;
import com.zenvotro.naming.ContextManager;
import com.zenvotro.naming.NamingException;
import com.zenvotro.sharedlet.CapabilitiesManager;
import com.zenvotro.sharedlet.CapabilityList;
import com.zenvotro.sharedlet.CapabilityListener;
import com.zenvotro.sharedlet.CommunicationService;
import com.zenvotro.sharedlet.ModeratableElementInfo;
import com.zenvotro.sharedlet.PermissionDeniedException;
import com.zenvotro.sharedlet.SharedletInfo;
import com.zenvotro.sharedlet.SharedletManager;
import com.zenvotro.sharedlet.SharedletRoleInfo;
import com.zenvotro.sonicmq.GMS_MulticastDestinationSelector;
import com.zenvotro.util.misc.LogManager;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Default implementation of the CapabilitiesManager service. The application role is the
 * session's "roles.current"; in each sharedlet the role info of that name gives the local role,
 * its capabilities and its moderatable elements, keyed by the sharedlet's MIME type. Remote
 * administration travels over a stream of its own, addressed by user ID: property "c" holds the
 * command, "id" the user, "n" a name, "m" a MIME type and the text a value.
 */
public class DefaultCapabilitiesManager implements CapabilitiesManager, GMS_MessageListener {

  /**
   * Every client finds or creates the stream under this type, so all their managers meet on one
   * stream.
   */
  private static final String s_selfMIMEType = "application/x-sharedletservice-capabilities";
  /**
   * Milliseconds a query waits; when no reply comes in time, query returns null.
   */
  private static final long s_queryTimeout = 5000;

  private Context m_context;
  private SharedletManager m_sharedletManager;
  /**
   * Stays null when the lookup fails, and isForMe then rejects every incoming message.
   */
  private String m_myUserID;
  /**
   * Also stays null when the user ID lookup fails, since both lookups share one try; loadRoles
   * then matches no role and all three tables stay empty.
   */
  private String m_applicationRole;
  /**
   * Replaced in init from the role, and later by a received "mode" command.
   */
  private short m_mode = SLAVE_MODE;
  /**
   * These three tables are keyed by sharedlet MIME type and hold only sharedlets that list a role
   * named like the application role.
   */
  private Hashtable m_roles = new Hashtable();
  private Hashtable m_capabilities = new Hashtable();
  private Hashtable m_moderatables = new Hashtable();
  /**
   * Copied before each notification, so a listener may add or remove listeners from inside its
   * callback.
   */
  private Vector m_listeners = new Vector();
  private GMS_Stream m_stream;
  private GMS_StreamPublisher m_publisher;
  private GMS_StreamSubscriber m_subscriber;

  /**
   * ContextManager must already hold an initial context with SharedletManager bound; a failed
   * lookup of that service is not caught and ends init with a NamingException.
   */
  public void init() throws Exception {
    m_context = ContextManager.getInitialContext();
    m_sharedletManager = (SharedletManager) m_context.lookup("services/SharedletManager");
    try {
      m_myUserID = (String) m_context.lookup("session_param/user.ID");
      m_applicationRole = (String) m_context.lookup("session_param/roles.current");
    }
    catch (NamingException e) {
      LogManager.err("CapabilitiesManager", "Unable to find my user ID or role", e);
    }
    // Any role other than "host", null included, leaves this client in SLAVE_MODE.
    m_mode = "host".equals(m_applicationRole) ? MASTER_MODE : SLAVE_MODE;
    // Runs after the role is known, because loadRoles matches role infos against it.
    loadRoles();

    try {
      CommunicationService commService = (CommunicationService) m_context.lookup("services/CommunicationService");
      // Reusing an existing stream of this type keeps every client on the same stream; a new one
      // is created only when none exists yet.
      m_stream = commService.findStream(s_selfMIMEType);
      if (m_stream == null)
        m_stream = commService.createStream(s_selfMIMEType);
      m_publisher = m_stream.createPublisher();
      m_subscriber = m_stream.createSubscriber();
      // The listener is set last, once the publisher exists, because onRequest answers through
      // m_publisher.
      m_subscriber.setMessageListener(this);
    }
    catch (GXO_Exception e) {
      LogManager.err("CapabilitiesManager", "Unable to initialize stream", e);
    }
  }

  // Takes each sharedlet's role of the application role's name
  private synchronized void loadRoles() {
    // Clearing first drops the entries of the previous role when a "role" command reloads the
    // tables.
    m_roles.clear();
    m_capabilities.clear();
    m_moderatables.clear();
    Enumeration infos = m_sharedletManager.getSharedletInfos().elements();
    while (infos.hasMoreElements()) {
      SharedletInfo info = (SharedletInfo) infos.nextElement();
      Enumeration roles = info.getRoleInfos().elements();
      while (roles.hasMoreElements()) {
        SharedletRoleInfo roleInfo = (SharedletRoleInfo) roles.nextElement();
        // If one sharedlet lists the matching role more than once, the later role info overwrites
        // the earlier one for that MIME type.
        if (roleInfo.getID().equals(m_applicationRole)) {
          m_roles.put(info.getMIMEType(), roleInfo.getID());
          // Enabling or disabling later edits this CapabilityList object, not the list held by the
          // role info.
          m_capabilities.put(info.getMIMEType(), new CapabilityList(roleInfo.getRoleCapabilities()));
          // A new Vector, so adding or removing moderatable elements does not change the role
          // info's own list.
          m_moderatables.put(info.getMIMEType(), new Vector(roleInfo.getRoleModeratableElements()));
        }
      }
    }
  }

  public void suspend() {}

  public void resume() {}

  public void shutdown() {}

  public void addCapabilityListener(CapabilityListener cl) {
    m_listeners.addElement(cl);
  }

  public void removeCapabilityListener(CapabilityListener cl) {
    m_listeners.removeElement(cl);
  }

  /**
   * Union of role IDs over all sharedlets, kept in first-seen order without duplicates: sharedlet
   * A with host and guest and sharedlet B with guest and moderator give [host, guest, moderator].
   */
  public Vector getApplicationRoles() {
    Vector roles = new Vector();
    Enumeration infos = m_sharedletManager.getSharedletInfos().elements();
    while (infos.hasMoreElements()) {
      Enumeration e = ((SharedletInfo) infos.nextElement()).getRoleInfos().elements();
      while (e.hasMoreElements()) {
        String role = ((SharedletRoleInfo) e.nextElement()).getID();
        if (!roles.contains(role))
          roles.addElement(role);
      }
    }
    return roles;
  }

  public String getCurrentApplicationRole() {
    return m_applicationRole;
  }

  /**
   * The role for the sharedlet of the given MIME type, or the application role where no sharedlet
   * of that type lists it.
   */
  public String getRole(String mime) {
    // With the application role "guest", a MIME type that has no entry yields "guest"; so does
    // every type, because loadRoles stores only that same role name.
    String role = (String) m_roles.get(mime);
    return role == null ? m_applicationRole : role;
  }

  /**
   * False for a MIME type without an entry, whatever the capability.
   */
  public boolean isCapable(String c, String mime) {
    CapabilityList capabilities = (CapabilityList) m_capabilities.get(mime);
    return capabilities != null && capabilities.isCapableOf(c);
  }

  public boolean isLocalModeratable(String name, String mime) {
    return getModeratableElements(mime).contains(name);
  }

  /**
   * For an unknown type a new empty Vector is returned, so changes to it are lost; for a known
   * type the stored Vector itself is returned, and changes to it alter this manager's state.
   */
  public Vector getModeratableElements(String mime) {
    Vector elements = (Vector) m_moderatables.get(mime);
    return elements == null ? new Vector() : elements;
  }

  /**
   * Unknown MIME types are ignored and no event is fired; the event carries the capability name
   * but not the MIME type.
   */
  public void enableCapability(String name, String mime) {
    CapabilityList capabilities = (CapabilityList) m_capabilities.get(mime);
    if (capabilities != null) {
      capabilities.enableCapability(name);
      fireCapabilityChanged(name, true);
    }
  }

  public void disableCapability(String name, String mime) {
    CapabilityList capabilities = (CapabilityList) m_capabilities.get(mime);
    if (capabilities != null) {
      capabilities.disableCapability(name);
      fireCapabilityChanged(name, false);
    }
  }

  // -- Remote administration -------------------------------------------------

  public void setRemoteApplicationRole(UserID uid, String role) throws PermissionDeniedException {
    // Only MASTER_MODE passes, as for setRemoteMode; the command is broadcast and applied only by
    // the client whose user ID matches.
    checkMode(false);
    send("role", uid, null, null, role);
  }

  public void setRemoteMode(short mode, UserID uid) throws PermissionDeniedException {
    checkMode(false);
    // Sent as decimal text; the receiver parses it back with Short.parseShort and takes it as its
    // own mode.
    send("mode", uid, null, null, Short.toString(mode));
  }

  public void enableRemoteModeratable(String name, String mime, UserID uid) throws PermissionDeniedException {
    checkMode(true);
    // The receiver adds the element to its moderatable list and enables every capability that the
    // element lists.
    send("moderate", uid, name, mime, "true");
  }

  public void disableRemoteModeratable(String name, String mime, UserID uid) throws PermissionDeniedException {
    checkMode(true);
    send("moderate", uid, name, mime, "false");
  }

  public String getRemoteApplicationRole(UserID uid) throws PermissionDeniedException {
    checkMode(true);
    // The receiver answers with its application role; null when no reply came within five seconds
    // or the request failed.
    return query("role?", uid, null, null);
  }

  public boolean isRemoteCapable(String c, String mime, UserID uid) throws PermissionDeniedException {
    checkMode(true);
    // Any answer other than "true", including null on timeout or failure, gives false.
    return "true".equals(query("capable?", uid, c, mime));
  }

  public boolean isRemoteModeratable(String name, String mime, UserID uid) throws PermissionDeniedException {
    checkMode(true);
    return "true".equals(query("moderatable?", uid, name, mime));
  }

  // Setting a role or mode takes MASTER_MODE; moderating and queries MODERATOR_MODE too
  private void checkMode(boolean moderatorAllowed) throws PermissionDeniedException {
    // MASTER_MODE always passes, MODERATOR_MODE passes only when moderatorAllowed is true, and
    // every other mode throws; the check uses the local mode only.
    if (m_mode != MASTER_MODE && !(moderatorAllowed && m_mode == MODERATOR_MODE)) {
      throw new PermissionDeniedException("Not allowed in mode " + m_mode);
    }
  }

  private GMS_TextMessage createCommand(String command, UserID uid, String name, String mime, String value) throws GXO_Exception {
    // Kind 1 yields a text message per GMS_StreamPublisher, which the cast relies on.
    GMS_TextMessage msg = (GMS_TextMessage) m_publisher.createMessage((short) 0, (short) 1);
    msg.setProperty("c", command);
    // Every client receives the command; this property is what isForMe compares with the
    // receiver's own user ID.
    msg.setProperty("id", uid.getID());
    // Name and MIME type are set only when given, so "role" and "mode" commands carry neither.
    if (name != null) msg.setProperty("n", name);
    if (mime != null) msg.setProperty("m", mime);
    // Queries pass an empty text; the receiver ignores it and reads only the properties.
    msg.setText(value);
    return msg;
  }

  /**
   * Failures are only logged, so the caller gets no sign that a command was not sent.
   */
  private void send(String command, UserID uid, String name, String mime, String value) {
    try {
      m_publisher.broadcast(createCommand(command, uid, name, mime, value));
    }
    catch (GXO_Exception e) {
      LogManager.err("CapabilitiesManager", "Unable to send '" + command + "' to " + uid.getID(), e);
    }
  }

  // Returns the addressed user's answer, or null when none came
  private String query(String command, UserID uid, String name, String mime) {
    try {
      GMS_TextMessage msg = createCommand(command, uid, name, mime, "");
      // The request goes to the multicast destination, and only the addressed client replies
      // because every other one returns early in onRequest; the first reply wins.
      GMS_Message reply = m_publisher.request(msg, m_stream.findDestination(new GMS_MulticastDestinationSelector()), s_queryTimeout);
      return reply == null ? null : ((GMS_TextMessage) reply).getText();
    }
    catch (GXO_Exception e) {
      LogManager.err("CapabilitiesManager", "Unable to query " + uid.getID(), e);
      return null;
    }
  }

  public void onMessage(GMS_Message message) {
    try {
      if (!isForMe(message))
        return;
      String command = (String) message.getProperty("c");
      String value = ((GMS_TextMessage) message).getText();
      // A "role" command replaces the role and rebuilds all tables, so capabilities enabled or
      // disabled earlier are lost, then each listener gets roleChanged with the new role.
      if (command.equals("role")) {
        m_applicationRole = value;
        loadRoles();
        LogManager.log("CapabilitiesManager", "Application role set to " + value);
        for (Enumeration e = ((Vector) m_listeners.clone()).elements(); e.hasMoreElements(); )
          ((CapabilityListener) e.nextElement()).roleChanged(value);
      }
      else if (command.equals("mode")) {
        m_mode = Short.parseShort(value);
      }
      else if (command.equals("moderate")) {
        // The text "true" adds the element; any other text removes it.
        setModeratable((String) message.getProperty("n"), (String) message.getProperty("m"), value.equals("true"));
      }
    }
    catch (GXO_Exception e) {
      LogManager.err("CapabilitiesManager", "Unable to read command", e);
    }
  }

  // Adds or removes a moderatable element and enables or disables its capabilities
  private void setModeratable(String name, String mime, boolean enabled) {
    // Elements of a MIME type without an entry are ignored, capabilities included.
    Vector elements = (Vector) m_moderatables.get(mime);
    if (elements == null)
      return;
    // Removing first leaves at most one copy of the name, so repeating the same command changes
    // nothing.
    elements.removeElement(name);
    if (enabled)
      elements.addElement(name);
    // Each capability listed by a moderatable element of that name goes through enableCapability
    // or disableCapability, so listeners hear one capabilityChanged per capability.
    SharedletInfo info = m_sharedletManager.getInfo(mime);
    for (Enumeration e = info.getModeratableInfos().elements(); e.hasMoreElements(); ) {
      ModeratableElementInfo element = (ModeratableElementInfo) e.nextElement();
      if (!element.getName().equals(name))
        continue;
      for (Enumeration c = element.getCapabilities().elements(); c.hasMoreElements(); ) {
        String capability = (String) c.nextElement();
        if (enabled)
          enableCapability(capability, mime);
        else
          disableCapability(capability, mime);
      }
    }
  }

  public void onRequest(GMS_Message message, GMS_MessageReplyer replyer) {
    try {
      if (!isForMe(message))
        return;
      String command = (String) message.getProperty("c");
      String name = (String) message.getProperty("n");
      String mime = (String) message.getProperty("m");
      // The role is the default answer, which serves "role?" and any command not tested below.
      String answer = m_applicationRole;
      if (command.equals("capable?"))
        answer = String.valueOf(isCapable(name, mime));
      else if (command.equals("moderatable?"))
        answer = String.valueOf(isLocalModeratable(name, mime));
      // Kind 1 again gives a text message, matching the cast in query.
      GMS_TextMessage reply = (GMS_TextMessage) m_publisher.createMessage((short) 0, (short) 1);
      reply.setText(answer);
      replyer.reply(reply);
    }
    catch (GXO_Exception e) {
      LogManager.err("CapabilitiesManager", "Unable to answer query", e);
    }
  }

  private boolean isForMe(GMS_Message message) throws GXO_Exception {
    // Only an "id" property equal to the local user ID matches; a missing or non-string value
    // never does.
    return m_myUserID != null && m_myUserID.equals(message.getProperty("id"));
  }

  private void fireCapabilityChanged(String capability, boolean enabled) {
    for (Enumeration e = ((Vector) m_listeners.clone()).elements(); e.hasMoreElements(); )
      ((CapabilityListener) e.nextElement()).capabilityChanged(capability, enabled);
  }
}
