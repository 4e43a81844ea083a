/*
 * STAND-IN for the meeting server, which can't be had: it serves one meeting to the clients
 * over an embedded ActiveMQ broker. It reads the meeting page (invitees, hosts and parameters),
 * answers the session manager's configuration request, broadcasts joins and leaves, polls the
 * clients with "alive?" and drops those that stop answering, and keeps the meeting's tokens.
 * Run: MeetingServer <meeting page URL>
 */
package standin;

import com.zenvotro.concepts.User;
import com.zenvotro.gxo.GMS_Message;
import com.zenvotro.gxo.GMS_MessageListener;
import com.zenvotro.gxo.GMS_MessageReplyer;
import com.zenvotro.gxo.GMS_ObjectMessage;
import com.zenvotro.gxo.GMS_StreamPublisher;
import com.zenvotro.gxo.GMS_TextMessage;
import com.zenvotro.gxo.GXO_Exception;
import com.zenvotro.naming.Context;
import com.zenvotro.naming.NamingEnumeration;
import com.zenvotro.naming.NamingException;
import com.zenvotro.sharedlet.framework.DefaultJSPConfiguration;
import com.zenvotro.sharedlet.framework.TokenImpl;
import com.zenvotro.sonicmq.GMS_StreamFactoryImpl;
import com.zenvotro.sonicmq.GND_InitialContext;
import com.zenvotro.util.misc.LogManager;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.apache.activemq.broker.BrokerService;

public class MeetingServer {
  private static final String s_session = "application/x-sharedletservice-sessionmanager";
  private static final String s_token = "application/x-sharedletservice-token";

  private Context m_page = new GND_InitialContext();
  private BrokerService m_broker = new BrokerService();
  private GMS_StreamFactoryImpl m_factory = new GMS_StreamFactoryImpl();
  private GMS_StreamPublisher m_sessionPublic;
  private GMS_StreamPublisher m_tokenPublic;
  private Timer m_timer = new Timer(true);

  private Vector m_users = new Vector();
  private Vector m_answered = new Vector();
  private Hashtable m_tokens = new Hashtable();
  private Hashtable m_owners = new Hashtable();
  private String m_master;

  public static void main(String[] args) throws Exception {
    new MeetingServer().start(args[0]);
    Thread.currentThread().join();
  }

  public void start(String pageURL) throws Exception {
    DefaultJSPConfiguration page = new DefaultJSPConfiguration(pageURL);
    page.buildGND(m_page);
    String meeting = page.getParameter("meetingID") + "/";
    m_broker.setBrokerName("meeting-" + page.getParameter("meetingID"));
    m_broker.setPersistent(false);
    m_broker.setUseJmx(false);
    m_broker.setUseShutdownHook(false);
    m_broker.addConnector("tcp://localhost:" + page.getParameter("GMS.port"));
    m_broker.start();

    m_factory.setProperty("host", "localhost");
    m_factory.setProperty("port", page.getParameter("GMS.port"));
    m_factory.setProperty("userid", "server");
    m_sessionPublic = m_factory.createStream(meeting + s_session + "/public", null).createPublisher();
    m_tokenPublic = m_factory.createStream(meeting + s_token + "/public", null).createPublisher();
    m_factory.createStream(meeting + s_session + "/private", null).createSubscriber().setMessageListener(new GMS_MessageListener() {
      public void onMessage(GMS_Message message) {
        sessionMessage(message);
      }

      public void onRequest(GMS_Message message, GMS_MessageReplyer replyer) {
        configurationRequest(message, replyer);
      }
    });
    m_factory.createStream(meeting + s_token + "/private", null).createSubscriber().setMessageListener(new GMS_MessageListener() {
      public void onMessage(GMS_Message message) {
        tokenCommand(message);
      }

      public void onRequest(GMS_Message message, GMS_MessageReplyer replyer) {}
    });

    long interval = Long.parseLong(page.getParameter("alive.interval"));
    m_timer.schedule(new TimerTask() {
      public void run() {
        poll();
      }
    }, interval, interval);
  }

  public void stop() throws Exception {
    m_timer.cancel();
    m_factory.dispose();
    m_broker.stop();
  }

  // -- Session ---------------------------------------------------------------

  private synchronized void configurationRequest(GMS_Message message, GMS_MessageReplyer replyer) {
    try {
      String id = ((GMS_TextMessage) message).getText();
      User user;
      try {
        user = (User) m_page.lookup("session_param/invitee/" + id);
      }
      catch (NamingException e) {
        LogManager.warn("MeetingServer", "Not invited: " + id);
        return;
      }
      Hashtable config = new Hashtable();
      NamingEnumeration names = m_page.list("session_param");
      while (names.hasMoreElements()) {
        String name = (String) names.nextElement();
        Object value = m_page.lookup("session_param/" + name);
        if (value instanceof String)
          config.put(name, value);
      }
      config.put("?participants", new Vector(m_users));
      config.put(id, user);
      GMS_ObjectMessage reply = (GMS_ObjectMessage) m_sessionPublic.createMessage((short) 0, (short) 2);
      reply.setObject(config);
      replyer.reply(reply);
      if (!m_users.contains(user)) {
        m_users.addElement(user);
        m_answered.addElement(user);
        sendSessionEvent("join", user);
      }
    }
    catch (Exception e) {
      LogManager.err("MeetingServer", "Unable to answer configuration request", e);
    }
  }

  private synchronized void sessionMessage(GMS_Message message) {
    try {
      String type = (String) message.getProperty("t");
      String id = ((GMS_TextMessage) message).getText();
      Vector users = new Vector(m_users);
      for (int i = 0; i < users.size(); i++) {
        User user = (User) users.elementAt(i);
        if (!user.getUserID().getID().equals(id))
          continue;
        if ("leave".equals(type))
          removeUser(user);
        else if ("yes".equals(type) && !m_answered.contains(user))
          m_answered.addElement(user);
      }
    }
    catch (GXO_Exception e) {
      LogManager.err("MeetingServer", "Unable to read session message", e);
    }
  }

  private synchronized void poll() {
    try {
      Vector users = new Vector(m_users);
      for (int i = 0; i < users.size(); i++) {
        if (!m_answered.contains(users.elementAt(i)))
          removeUser((User) users.elementAt(i));
      }
      m_answered.removeAllElements();
      GMS_TextMessage alive = (GMS_TextMessage) m_sessionPublic.createMessage((short) 0, (short) 1);
      alive.setText("alive?");
      alive.setProperty("time", Long.toString(System.currentTimeMillis()));
      m_sessionPublic.broadcast(alive);
    }
    catch (GXO_Exception e) {
      LogManager.err("MeetingServer", "Unable to poll", e);
    }
  }

  private void removeUser(User user) throws GXO_Exception {
    m_users.removeElement(user);
    sendSessionEvent("leave", user);
  }

  private void sendSessionEvent(String type, User user) throws GXO_Exception {
    GMS_ObjectMessage msg = (GMS_ObjectMessage) m_sessionPublic.createMessage((short) 0, (short) 2);
    msg.setProperty("t", type);
    msg.setObject(user);
    m_sessionPublic.broadcast(msg);
  }

  // -- Tokens ----------------------------------------------------------------

  private synchronized void tokenCommand(GMS_Message message) {
    try {
      String command = ((GMS_TextMessage) message).getText();
      String from = (String) message.getProperty("id");
      String name = (String) message.getProperty("1");
      String target = (String) message.getProperty("2");
      TokenImpl token = name == null ? null : (TokenImpl) m_tokens.get(name);
      Object owner = name == null ? null : m_owners.get(name);
      if (command.equals("master")) {
        m_master = from;
      }
      else if (command.equals("nomaster") && from.equals(m_master)) {
        m_master = null;
      }
      else if (command.equals("create") && from.equals(m_master) && token == null) {
        token = new TokenImpl(name);
        m_tokens.put(name, token);
        grant(token, from);
      }
      else if (command.equals("request")) {
        if (token != null && owner == null)
          grant(token, from);
        else
          sendToken("denied", from, name);
      }
      else if (command.equals("release") && from.equals(owner)) {
        m_owners.remove(name);
      }
      else if (command.equals("give") && token != null && target != null && (from.equals(owner) || from.equals(m_master))) {
        if (owner != null && !owner.equals(from))
          sendToken("release", (String) owner, name);
        grant(token, target);
      }
      else if (command.equals("status")) {
        sendToken("status", from, new Vector(m_tokens.values()));
      }
    }
    catch (GXO_Exception e) {
      LogManager.err("MeetingServer", "Unable to handle token command", e);
    }
  }

  private void grant(TokenImpl token, String user) throws GXO_Exception {
    token.incrementID();
    m_owners.put(token.getName(), user);
    sendToken("grant", user, token);
  }

  // Text content goes in a text message, anything else in an object message
  private void sendToken(String command, String user, Serializable content) throws GXO_Exception {
    GMS_Message msg = m_tokenPublic.createMessage((short) 0, (short) (content instanceof String ? 1 : 2));
    if (content instanceof String)
      ((GMS_TextMessage) msg).setText((String) content);
    else
      ((GMS_ObjectMessage) msg).setObject(content);
    msg.setProperty("c", command);
    msg.setProperty("id", user);
    m_tokenPublic.broadcast(msg);
  }
}
