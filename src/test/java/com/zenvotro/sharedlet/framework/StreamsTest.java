/*
 * Runs DefaultCommService against an ActiveMQ broker started once for the class on a free port,
 * with clients from TestSupport.client in meeting m3 as alice. Creating a stream is checked to
 * bind it under "stream/<name>", announce it on the Management stream with a CreateStream
 * property, and carry broadcasts from a publisher to a subscriber. Requests are checked to return
 * the first reply, or null once their timeout has passed. init is checked to fail with its own
 * message when the meeting, the host or a listening server is missing.
 */
package com.zenvotro.sharedlet.framework;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenvotro.gxo.GMS_Message;
import com.zenvotro.gxo.GMS_MessageReplyer;
import com.zenvotro.gxo.GMS_ObjectMessage;
import com.zenvotro.gxo.GMS_Stream;
import com.zenvotro.gxo.GMS_StreamPublisher;
import com.zenvotro.gxo.GMS_TextMessage;
import com.zenvotro.naming.Context;
import com.zenvotro.sonicmq.GMS_MulticastDestinationSelector;

import java.util.List;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.activemq.broker.BrokerService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class StreamsTest {
  static int s_port;
  static BrokerService s_broker;

  @BeforeAll
  static void startBroker() throws Exception {
    s_port = TestSupport.freePort();
    s_broker = TestSupport.startBroker(s_port);
  }

  @AfterAll
  static void stopBroker() throws Exception {
    s_broker.stop();
  }

  /**
   * Tests call this before creating the comm service, whose init reads these parameters.
   */
  static Context client() throws Exception {
    return TestSupport.client("meetingID", "m3", "user.ID", "alice", "GMS.host", "localhost", "GMS.port", "" + s_port);
  }

  @Test
  void createdStreamsAreBoundAnnouncedAndCarryBroadcasts() throws Exception {
    Context context = client();
    DefaultCommService comm = new DefaultCommService();
    comm.init();
    BlockingQueue management = new LinkedBlockingQueue();
    ((GMS_Stream) context.lookup("stream/Management")).createSubscriber().setMessageListener(TestSupport.collect(management));

    GMS_Stream x = comm.createStream("x");
    assertSame(x, context.lookup("stream/x"));
    // If nothing arrives within five seconds poll gives null and the next line fails.
    GMS_Message announced = (GMS_Message) management.poll(5, TimeUnit.SECONDS);
    assertEquals("x", announced.getProperty("CreateStream"));
    // The connection ID begins with the user ID and a slash.
    assertTrue(comm.getConnectionID().startsWith("alice/"));

    GMS_Stream found = comm.findStream("x");
    BlockingQueue received = new LinkedBlockingQueue();
    found.createSubscriber().setMessageListener(TestSupport.collect(received));
    GMS_StreamPublisher publisher = found.createPublisher();
    // With (0, 1) createMessage gives a message this test casts to GMS_TextMessage; (0, 2) below
    // gives one cast to GMS_ObjectMessage.
    GMS_TextMessage msg = (GMS_TextMessage) publisher.createMessage((short) 0, (short) 1);
    msg.setText("hello");
    publisher.broadcast(msg);
    assertEquals("hello", ((GMS_TextMessage) received.poll(5, TimeUnit.SECONDS)).getText());
    comm.shutdown();
  }

  @Test
  void requestsReturnTheFirstReplyOrNullAfterTheirTimeout() throws Exception {
    // The returned context is not needed; the call sets the parameters comm.init reads.
    client();
    DefaultCommService comm = new DefaultCommService();
    comm.init();
    GMS_Stream stream = comm.createStream("questions");
    GMS_StreamPublisher publisher = stream.createPublisher();
    BlockingQueue requests = new LinkedBlockingQueue();
    stream.createSubscriber().setMessageListener(TestSupport.collect(requests));
    // This thread takes the request from the subscriber as a GMS_MessageReplyer and answers with a
    // one-element Vector; a failure here is rethrown on this thread only, so the test sees it as a
    // missing reply.
    new Thread(() -> {
      try {
        GMS_MessageReplyer replyer = (GMS_MessageReplyer) requests.poll(5, TimeUnit.SECONDS);
        GMS_ObjectMessage reply = (GMS_ObjectMessage) publisher.createMessage((short) 0, (short) 2);
        reply.setObject(new Vector(List.of("answer")));
        replyer.reply(reply);
      }
      catch (Exception e) {
        throw new RuntimeException(e);
      }
    }).start();

    GMS_TextMessage question = (GMS_TextMessage) publisher.createMessage((short) 0, (short) 1);
    question.setText("?");
    // The request waits up to 5000 ms and returns the reply from the thread above.
    GMS_Message reply = publisher.request(question, stream.findDestination(new GMS_MulticastDestinationSelector()), 5000);
    assertEquals("[answer]", ((GMS_ObjectMessage) reply).getObject().toString());

    GMS_Stream silent = comm.createStream("silent");
    long start = System.currentTimeMillis();
    // Nobody subscribes to "silent", so request waits out its 500 ms and returns null; the elapsed
    // time shows it did not return early.
    assertNull(silent.createPublisher().request(question, silent.findDestination(new GMS_MulticastDestinationSelector()), 500));
    assertTrue(System.currentTimeMillis() - start >= 500);
    comm.shutdown();
  }

  @Test
  void initFailsWithoutAMeetingOrAServer() throws Exception {
    // With no meetingID set, init fails before connecting.
    TestSupport.client("user.ID", "alice", "GMS.host", "localhost", "GMS.port", "" + s_port);
    assertEquals("Unable to connect to server: Invalid Meeting",
        assertThrows(Exception.class, () -> new DefaultCommService().init()).getMessage());
    // GMS.host is left out here, giving the "No location specified" message.
    TestSupport.client("meetingID", "m3", "GMS.port", "" + s_port);
    assertEquals("Unable to connect to server: No location specified",
        assertThrows(Exception.class, () -> new DefaultCommService().init()).getMessage());
    // A newly found free port has no broker listening, so the connection itself fails.
    TestSupport.client("meetingID", "m3", "GMS.host", "localhost", "GMS.port", "" + TestSupport.freePort());
    assertEquals("Unable to connect to server",
        assertThrows(Exception.class, () -> new DefaultCommService().init()).getMessage());
  }
}
