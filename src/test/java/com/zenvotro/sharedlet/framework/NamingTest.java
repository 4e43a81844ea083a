/*
 * Exercises GND_InitialContext as a tree in which a slash-separated name walks through
 * subcontexts. Binding a nested name is expected to create the subcontexts on its path, which can
 * then be looked up, listed, or used as contexts of their own.
 */
package com.zenvotro.sharedlet.framework;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zenvotro.naming.Context;
import com.zenvotro.naming.NameNotFoundException;
import com.zenvotro.naming.NamingEnumeration;
import com.zenvotro.naming.NamingException;
import com.zenvotro.sonicmq.GND_InitialContext;

import java.util.TreeSet;

import org.junit.jupiter.api.Test;

class NamingTest {
  @Test
  void nestedNamesBindLookUpAndList() throws Exception {
    Context root = new GND_InitialContext();
    Context meeting = root.createSubcontext("m1");
    // The leading slash is expected to be ignored, so both binds land in the same
    // "session_param/host" subcontext.
    meeting.bind("/session_param/host/alice", "a");
    meeting.bind("session_param/host/bob", "b");

    assertSame(meeting, root.lookup("m1"));
    assertEquals("a", root.lookup("m1/session_param/host/alice"));
    Context hosts = (Context) meeting.lookup("session_param/host");
    assertEquals("b", hosts.lookup("bob"));
    // The TreeSet sorts the listed names, so the check does not depend on listing order.
    TreeSet names = new TreeSet();
    for (NamingEnumeration e = meeting.list("session_param/host"); e.hasMoreElements(); ) {
      names.add(e.nextElement());
    }
    assertEquals("[alice, bob]", names.toString());
  }

  @Test
  void boundNamesCannotBeReboundAndUnboundOnesAreNotFound() throws Exception {
    Context root = new GND_InitialContext();
    root.bind("services/x", "one");
    NamingException rebound = assertThrows(NamingException.class, () -> root.bind("services/x", "two"));
    // Rebinding must throw NamingException itself, not a subclass such as NameNotFoundException.
    assertEquals(NamingException.class, rebound.getClass());
    assertEquals("one", root.lookup("services/x"));
    assertThrows(NameNotFoundException.class, () -> root.lookup("services/y"));
    // A missing first part and a name that goes on past a plain value both give
    // NameNotFoundException as well.
    assertThrows(NameNotFoundException.class, () -> root.lookup("nothing/y"));
    assertThrows(NameNotFoundException.class, () -> root.lookup("services/x/y"));
  }
}
