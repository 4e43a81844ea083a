/*
 * Adapts the GMS stream interfaces to a JMS broker reached through ActiveMQ. The factory collects
 * properties and opens one shared connection on first use. It hands out streams that hold only a
 * topic, and each publisher and subscriber then opens its own session on that connection. Messages
 * are wrapped so callers see text or object messages. A request attaches a temporary reply queue,
 * which a subscriber's listener detects and answers through a replyer. dispose closes the
 * connection, and the next call that needs one opens a fresh connection.
 */
package com.zenvotro.sonicmq;

import com.zenvotro.gxo.GMS_Destination;
import com.zenvotro.gxo.GMS_DestinationSelector;
import com.zenvotro.gxo.GMS_Message;
import com.zenvotro.gxo.GMS_MessageListener;
import com.zenvotro.gxo.GMS_MessageReplyer;
import com.zenvotro.gxo.GMS_ObjectMessage;
import com.zenvotro.gxo.GMS_Stream;
import com.zenvotro.gxo.GMS_StreamFactory;
import com.zenvotro.gxo.GMS_StreamPublisher;
import com.zenvotro.gxo.GMS_StreamSubscriber;
import com.zenvotro.gxo.GMS_TextMessage;
import com.zenvotro.gxo.GXO_Exception;
import com.zenvotro.util.misc.LogManager;

import jakarta.jms.Connection;
import jakarta.jms.DeliveryMode;
import jakarta.jms.Destination;
import jakarta.jms.JMSException;
import jakarta.jms.Message;
import jakarta.jms.MessageConsumer;
import jakarta.jms.MessageListener;
import jakarta.jms.MessageProducer;
import jakarta.jms.ObjectMessage;
import jakarta.jms.Session;
import jakarta.jms.TemporaryQueue;
import jakarta.jms.TextMessage;
import jakarta.jms.Topic;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Properties;

import org.apache.activemq.ActiveMQConnectionFactory;

/**
 * Message stream client over a JMS broker. A stream is a topic of the given name; each publisher
 * and subscriber has a session of its own. The connection is made with the first stream, to
 * tcp://host:port from the "host" and "port" properties.
 */
public class GMS_StreamFactoryImpl implements GMS_StreamFactory {
  /**
   * Read only when the connection is first built, so "host" and "port" must be set before the
   * first stream, connection ID or session is requested; later changes have no effect until
   * dispose.
   */
  private Properties m_properties = new Properties();
  private Connection m_connection;

  public void setProperty(String name, String value) {
    m_properties.setProperty(name, value);
  }

  public String getConnectionID() throws GXO_Exception {
    try {
      // Builds the connection if none exists; an unset "userid" puts the text "null" before the
      // slash.
      return m_properties.getProperty("userid") + "/" + connection().getClientID();
    }
    catch (JMSException e) {
      throw new GXO_Exception("Unable to get connection ID", e);
    }
  }

  public GMS_Stream createStream(String name, Properties properties) throws GXO_Exception {
    try {
      // The session serves only to obtain the Topic object and is closed at once; the topic is
      // identified by name and stays usable with the publisher and subscriber sessions opened
      // later.
      Session session = newSession();
      Topic topic = session.createTopic(name);
      session.close();
      return new StreamImpl(topic);
    }
    catch (JMSException e) {
      throw new GXO_Exception("Unable to create stream " + name, e);
    }
  }

  /**
   * Synchronized with connection() so a close cannot interleave with lazy creation; clearing the
   * field even when close fails lets the next use reconnect.
   */
  public synchronized void dispose() {
    try {
      if (m_connection != null) {
        m_connection.close();
      }
    }
    catch (JMSException e) {
      LogManager.err("GMS", "Unable to close connection", e);
    }
    m_connection = null;
  }

  private synchronized Connection connection() throws JMSException {
    if (m_connection == null) {
      ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory(
          "tcp://" + m_properties.getProperty("host") + ":" + m_properties.getProperty("port"));
      // Limits the classes that ObjectMessage payloads may be deserialized into to these packages,
      // so getObject fails for objects of other classes.
      factory.setTrustedPackages(Arrays.asList("com.zenvotro", "java.util"));
      Connection connection = factory.createConnection();
      // A JMS connection delivers nothing to consumers until it is started, so subscribers created
      // later receive messages without further calls.
      connection.start();
      m_connection = connection;
    }
    return m_connection;
  }

  private Session newSession() throws JMSException {
    return connection().createSession(false, Session.AUTO_ACKNOWLEDGE);
  }

  /**
   * Message types other than object and text map to null, which the subscriber listener passes on
   * as is.
   */
  private static GMS_Message wrap(Message message) {
    if (message instanceof ObjectMessage) {
      return new ObjectMessageImpl((ObjectMessage) message);
    }
    return message instanceof TextMessage ? new TextMessageImpl((TextMessage) message) : null;
  }

  private class StreamImpl implements GMS_Stream {
    private Topic m_topic;

    StreamImpl(Topic topic) {
      m_topic = topic;
    }

    public GMS_StreamPublisher createPublisher() throws GXO_Exception {
      try {
        return new PublisherImpl(newSession(), m_topic);
      }
      catch (JMSException e) {
        throw new GXO_Exception("Unable to create publisher", e);
      }
    }

    public GMS_StreamSubscriber createSubscriber() throws GXO_Exception {
      try {
        Session session = newSession();
        return new SubscriberImpl(session, session.createConsumer(m_topic));
      }
      catch (JMSException e) {
        throw new GXO_Exception("Unable to create subscriber", e);
      }
    }

    /**
     * Only the multicast selector is accepted, and it resolves to the stream's own topic.
     */
    public GMS_Destination findDestination(GMS_DestinationSelector selector) throws GXO_Exception {
      if (!(selector instanceof GMS_MulticastDestinationSelector)) {
        throw new GXO_Exception("Unsupported destination selector " + selector);
      }
      return new DestinationImpl(m_topic);
    }
  }

  private static class DestinationImpl implements GMS_Destination {
    private Destination m_destination;

    DestinationImpl(Destination destination) {
      m_destination = destination;
    }
  }

  private class PublisherImpl implements GMS_StreamPublisher {
    private Session m_session;
    private MessageProducer m_producer;

    PublisherImpl(Session session, Topic topic) throws JMSException {
      m_session = session;
      m_producer = session.createProducer(topic);
    }

    /**
     * Kind 2 makes an object message and every other kind a text message; the type is stored as
     * the JMS type string, so type 7 becomes "7". Synchronized with the sends that use this
     * session's producer.
     */
    public synchronized GMS_Message createMessage(short type, short kind) throws GXO_Exception {
      try {
        Message message = kind == 2 ? m_session.createObjectMessage() : m_session.createTextMessage();
        message.setJMSType(Short.toString(type));
        return wrap(message);
      }
      catch (JMSException e) {
        throw new GXO_Exception("Unable to create message", e);
      }
    }

    public synchronized void broadcast(GMS_Message message) throws GXO_Exception {
      send(m_producer, null, (MessageImpl) message);
    }

    // Waits for the reply on a session of its own, so the publisher stays free meanwhile
    public GMS_Message request(GMS_Message message, GMS_Destination destination, long timeout) throws GXO_Exception {
      try {
        // A fresh session per request keeps the reply consumer off the publisher's session;
        // closing it in the finally block also closes the consumer if a later step throws.
        Session session = newSession();
        try {
          TemporaryQueue replyQueue = session.createTemporaryQueue();
          MessageConsumer consumer = session.createConsumer(replyQueue);
          ((MessageImpl) message).m_message.setJMSReplyTo(replyQueue);
          synchronized (this) {
            send(m_producer, ((DestinationImpl) destination).m_destination, (MessageImpl) message);
          }
          // JMS receive returns null once the timeout elapses, and this method passes that on as a
          // null reply; a timeout of 0 waits without limit.
          Message reply = consumer.receive(timeout);
          consumer.close();
          // The temporary queue is deleted only after its consumer is closed.
          replyQueue.delete();
          return reply == null ? null : wrap(reply);
        }
        finally {
          session.close();
        }
      }
      catch (JMSException e) {
        throw new GXO_Exception("Request failed", e);
      }
    }
  }

  // Sends to the producer's own destination when destination is null
  private static void send(MessageProducer producer, Destination destination, MessageImpl message) throws GXO_Exception {
    try {
      if (destination == null) {
        // Every send is non-persistent with a time-to-live of 0, which JMS treats as never
        // expiring; the priority comes from the wrapped message.
        producer.send(message.m_message, DeliveryMode.NON_PERSISTENT, message.m_priority, 0);
      }
      else {
        producer.send(destination, message.m_message, DeliveryMode.NON_PERSISTENT, message.m_priority, 0);
      }
    }
    catch (JMSException e) {
      throw new GXO_Exception("Unable to send message", e);
    }
  }

  private static class SubscriberImpl implements GMS_StreamSubscriber {
    private Session m_session;
    private MessageConsumer m_consumer;

    SubscriberImpl(Session session, MessageConsumer consumer) {
      m_session = session;
      m_consumer = consumer;
    }

    public void setMessageListener(final GMS_MessageListener listener) throws GXO_Exception {
      try {
        m_consumer.setMessageListener(new MessageListener() {
          public void onMessage(Message message) {
            GMS_Message received = wrap(message);
            try {
              // Read from the raw JMS message, since the wrapper is null for other message types.
              final Destination replyTo = message.getJMSReplyTo();
              if (replyTo == null) {
                listener.onMessage(received);
              }
              else {
                listener.onRequest(received, new GMS_MessageReplyer() {
                  public void reply(GMS_Message reply) throws GXO_Exception {
                    // The replyer captures this request's reply-to queue, so a reply goes back to
                    // that requester even if the listener answers later.
                    SubscriberImpl.this.reply(replyTo, (MessageImpl) reply);
                  }
                });
              }
            }
            catch (Exception e) {
              LogManager.err("GMS", "Unable to deliver message", e);
            }
          }
        });
      }
      catch (JMSException e) {
        throw new GXO_Exception("Unable to set message listener", e);
      }
    }

    /**
     * Opens a producer on the subscriber's session for each reply and closes it afterwards;
     * synchronized so replies from several threads do not use the session at once.
     */
    private synchronized void reply(Destination replyTo, MessageImpl reply) throws GXO_Exception {
      try {
        MessageProducer producer = m_session.createProducer(replyTo);
        try {
          send(producer, null, reply);
        }
        finally {
          producer.close();
        }
      }
      catch (JMSException e) {
        throw new GXO_Exception("Unable to reply", e);
      }
    }
  }

  private abstract static class MessageImpl implements GMS_Message {
    Message m_message;
    /**
     * The JMS default priority until setPriority is called, which narrows the long to int.
     */
    int m_priority = Message.DEFAULT_PRIORITY;

    MessageImpl(Message message) {
      m_message = message;
    }

    public Object getProperty(String name) throws GXO_Exception {
      try {
        return m_message.getObjectProperty(name);
      }
      catch (JMSException e) {
        throw new GXO_Exception("Unable to get property " + name, e);
      }
    }

    public void setProperty(String name, Object value) throws GXO_Exception {
      try {
        m_message.setObjectProperty(name, value);
      }
      catch (JMSException e) {
        throw new GXO_Exception("Unable to set property " + name, e);
      }
    }

    public void setPriority(long priority) {
      m_priority = (int) priority;
    }
  }

  private static class TextMessageImpl extends MessageImpl implements GMS_TextMessage {
    TextMessageImpl(TextMessage message) {
      super(message);
    }

    public String getText() throws GXO_Exception {
      try {
        return ((TextMessage) m_message).getText();
      }
      catch (JMSException e) {
        throw new GXO_Exception("Unable to get text", e);
      }
    }

    public void setText(String text) throws GXO_Exception {
      try {
        ((TextMessage) m_message).setText(text);
      }
      catch (JMSException e) {
        throw new GXO_Exception("Unable to set text", e);
      }
    }
  }

  private static class ObjectMessageImpl extends MessageImpl implements GMS_ObjectMessage {
    ObjectMessageImpl(ObjectMessage message) {
      super(message);
    }

    public Object getObject() throws GXO_Exception {
      try {
        return ((ObjectMessage) m_message).getObject();
      }
      catch (JMSException e) {
        throw new GXO_Exception("Unable to get object", e);
      }
    }

    public void setObject(Serializable object) throws GXO_Exception {
      try {
        ((ObjectMessage) m_message).setObject(object);
      }
      catch (JMSException e) {
        throw new GXO_Exception("Unable to set object", e);
      }
    }
  }
}
