/*
 * Keeps a tree of name-to-object tables in memory, each node itself a GND_InitialContext. Every
 * operation splits its name on '/' and walks from this node through parentOf to the table that
 * holds the last component. bind creates missing intermediate nodes on the way, and lookup does
 * not. All reads and writes go through one static lock shared by every node.
 */
package com.zenvotro.sonicmq;

import com.zenvotro.naming.Context;
import com.zenvotro.naming.NameNotFoundException;
import com.zenvotro.naming.NamingEnumeration;
import com.zenvotro.naming.NamingException;

import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * In-memory hierarchical naming context. Names are split on '/', so a leading '/' is ignored;
 * binding creates the missing intermediate contexts.
 */
public class GND_InitialContext implements Context {
  // One lock for every context of the tree
  private static final Object s_lock = new Object();

  private Hashtable m_bindings = new Hashtable();

  public void bind(String name, Object obj) throws NamingException {
    synchronized (s_lock) {
      String[] path = split(name);
      GND_InitialContext parent = parentOf(name, path, true);
      // A name bound once cannot be rebound, so binding "services/x" twice throws; binding "a/b"
      // when "a" holds a non-context fails earlier, in parentOf, with NameNotFoundException.
      if (parent.m_bindings.containsKey(path[path.length - 1])) {
        throw new NamingException("Name already bound: " + name);
      }
      parent.m_bindings.put(path[path.length - 1], obj);
    }
  }

  public Object lookup(String name) throws NamingException {
    synchronized (s_lock) {
      String[] path = split(name);
      // An empty path, from "" or "/", names this context itself.
      if (path.length == 0) {
        return this;
      }
      Object obj = parentOf(name, path, false).m_bindings.get(path[path.length - 1]);
      // Hashtable holds no null values, so a null result always means the last component is
      // unbound.
      if (obj == null) {
        throw new NameNotFoundException(name);
      }
      return obj;
    }
  }

  public Context createSubcontext(String name) throws NamingException {
    GND_InitialContext context = new GND_InitialContext();
    bind(name, context);
    return context;
  }

  public NamingEnumeration list(String name) throws NamingException {
    Object obj = lookup(name);
    if (!(obj instanceof GND_InitialContext)) {
      throw new NamingException("Not a context: " + name);
    }
    final Vector names;
    synchronized (s_lock) {
      // The names are copied under the lock, so the returned enumeration shows the bindings as
      // they were at the time of the call.
      names = new Vector(((GND_InitialContext) obj).m_bindings.keySet());
    }
    return new NamingEnumeration() {
      private int m_next = 0;

      public boolean hasMoreElements() {
        return m_next < names.size();
      }

      public Object nextElement() {
        return names.elementAt(m_next++);
      }
    };
  }

  private static String[] split(String name) {
    // StringTokenizer skips empty tokens, so "/a//b/" yields ["a", "b"].
    StringTokenizer st = new StringTokenizer(name, "/");
    String[] path = new String[st.countTokens()];
    for (int i = 0; i < path.length; i++) {
      path[i] = st.nextToken();
    }
    return path;
  }

  // Walks to the context that holds the last component, creating missing ones if asked
  private GND_InitialContext parentOf(String name, String[] path, boolean create) throws NamingException {
    if (path.length == 0) {
      throw new NamingException("Empty name");
    }
    GND_InitialContext context = this;
    for (int i = 0; i < path.length - 1; i++) {
      Object next = context.m_bindings.get(path[i]);
      if (next == null && create) {
        next = new GND_InitialContext();
        context.m_bindings.put(path[i], next);
      }
      if (!(next instanceof GND_InitialContext)) {
        throw new NameNotFoundException(name);
      }
      context = (GND_InitialContext) next;
    }
    return context;
  }
}
