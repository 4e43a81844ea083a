package com.zenvotro.naming;

/**
 * A naming context: names are paths separated by '/', relative to this context.
 */
public interface Context {
  public void bind(String name, Object obj) throws NamingException;
  /**
   * The name is relative, e.g. "services/SharedletManager" from the initial context.
   */
  public Object lookup(String name) throws NamingException;
  public Context createSubcontext(String name) throws NamingException;
  /**
   * Enumerates the names bound directly in the named subcontext.
   */
  public NamingEnumeration list(String name) throws NamingException;
}
