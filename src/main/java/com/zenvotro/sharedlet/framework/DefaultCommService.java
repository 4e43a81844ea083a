package com.zenvotro.sharedlet.framework;

import com.zenvotro.gxo.GMS_Message;
import com.zenvotro.gxo.GMS_Stream;
import com.zenvotro.gxo.GMS_StreamFactory;
import com.zenvotro.gxo.GMS_StreamPublisher;
import com.zenvotro.gxo.GXO_AccessDeniedException;
import com.zenvotro.gxo.GXO_Exception;
import com.zenvotro.naming.Context;
import com.zenvotro.naming.ContextManager;
import com.zenvotro.naming.NameNotFoundException;
import com.zenvotro.naming.NamingException;
import com.zenvotro.sharedlet.CommunicationService;
import com.zenvotro.sonicmq.GMS_StreamFactoryImpl;
import com.zenvotro.util.misc.LogManager;

/**
 * Provides generic stream creation methods. The Stream is auto regiestered with
 * the context as "stream/<streamName>".
 *
 *
 */
public class DefaultCommService
    implements CommunicationService {

  /**
   * Null until init succeeds; every stream method depends on it.
   */
  private GMS_StreamFactory m_streamFactory;
  private Context m_context;
  private String m_rootStreamName;
  private GMS_Stream m_managementStream = null;

  /**
   * @see com.zenvotro.sharedlet.CommunicationService#getStreamFactory()
   */
  public GMS_StreamFactory getStreamFactory() {
    return m_streamFactory;
  }

  /**
   * @see com.zenvotro.sharedlet.CommunicationService#getConnectionID()
   */
  public String getConnectionID() {
    try {
      // Any failure, including a factory not yet created, gives null instead of an exception.
      return m_streamFactory.getConnectionID();
    }
    catch (Exception e) {
      return null;
    }
  }

  /**
   * @see com.zenvotro.sharedlet.CommunicationService#createStream(String)
   */
  public GMS_Stream createStream(String name)
      throws NamingException, GXO_Exception {
    // Create the stream
    GMS_Stream stream = m_streamFactory.createStream(m_rootStreamName + '/' +
        name, null);

    //Register it in the context
    try {
      // Only a successful first bind broadcasts, so clients hear about each name once.
      m_context.bind("stream/" + name, stream);
      broadcastStreamCreated(name);
    }
    catch (NamingException e) {
      // This just means that there is a stream already defined with that name
    }
    return stream;
  }

  // Returns the stream management stream which is used to broadcast
  // various commands
  private GMS_Stream getManagementStream() throws
      NamingException, GXO_AccessDeniedException {
    // Null before init, which makes broadcastStreamCreated fail with a NullPointerException.
    return m_managementStream;
  }

  // Createa a message to inform clients that a new stream is available for use
  private void broadcastStreamCreated(String streamName) throws NamingException {
    try {
      GMS_StreamPublisher publisher = getManagementStream().createPublisher();
      // Type 0 marks a stream-management message, unlike the launcher's type 2.
      GMS_Message msg = publisher.createMessage( (short) 0, (short) 1);
      msg.setProperty("CreateStream", streamName);
      publisher.broadcast(msg);
    }
    catch (GXO_Exception ex) {
      LogManager.err("Whiteboard Session Logic Server", "Unable to broadcast", ex);
    }
  }

  /**
   * @see com.zenvotro.sharedlet.CommunicationService#findStream(String)
   */
  public GMS_Stream findStream(String name) throws NamingException {
    try {
      // this is to force an instantiation of the stream
      createStream(name);
      return createStream(name);
    }
    catch (GXO_Exception e) {
    }
    // A stream with the given name already exists in the GND.
    // Look up the name.
    try {
      return (GMS_Stream) m_context.lookup("stream/" + name);
    }
    catch (NameNotFoundException ex) {
      return null;
    }
    catch (ClassCastException ex) {
      return null;
    }
  }

  public void init() throws Exception {
    m_context = ContextManager.getInitialContext();
    String meetingid = "<unknown>";
    try {
      // Without a meeting id every stream name would collide, so init stops.
      meetingid = (String) m_context.lookup("session_param/meetingID");
    }
    catch (NamingException e) {
      LogManager.err("CommunicationService", "Unable to get meeting id...there will be session conflicts");
      throw new Exception("Unable to connect to server: Invalid Meeting");
    }
    m_rootStreamName = meetingid;
    String userid = null;
    try {
      userid = (String) m_context.lookup("session_param/user.ID");
    }
    catch (NamingException e) {
      LogManager.err("CommunicationService", "Unable to get user id.  Setting to unknown");
      userid = "<unknown>";
    }
    // The host is required; the port falls back to 443 when not set.
    m_streamFactory = new GMS_StreamFactoryImpl();
    try {
      String val = (String) m_context.lookup("session_param/GMS.host");
      m_streamFactory.setProperty("host", val);
    }
    catch (NamingException e) {
      LogManager.log("CommunicationService", "No ibus host detected.");
      throw new Exception("Unable to connect to server: No location specified");
    }
    try {
      String val = (String) m_context.lookup("session_param/GMS.port");
      m_streamFactory.setProperty("port", val);
    }
    catch (NamingException e) {
      // set the default port...

      m_streamFactory.setProperty("port", "443");
      LogManager.log("CommunicationService", "No ibus port detected. Using default.");
    }
    m_streamFactory.setProperty("userid", userid);
    // The management stream is named after the meeting with 'Management'
    // appended, and is bound in the context as 'stream/Management'.
    try {
      // Bound under the fixed name "stream/Management" while the server-side name carries the
      // meeting id.
      m_managementStream = m_streamFactory.createStream(m_rootStreamName + "Management", null);
      m_context.bind("stream/" + "Management", m_managementStream);
    }
    catch (Exception e) {
      throw new Exception("Unable to connect to server");
    }
  }

  public void suspend() {}

  public void shutdown() {
    m_streamFactory.dispose();
    LogManager.log("CommunicationService", "Shutdown completed");
  }

  public void resume() {}

}
