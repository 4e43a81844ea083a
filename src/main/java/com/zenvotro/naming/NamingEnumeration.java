package com.zenvotro.naming;

import java.util.Enumeration;

/**
 * Enumeration of the names bound in a context.
 */
public interface NamingEnumeration extends Enumeration {
}
