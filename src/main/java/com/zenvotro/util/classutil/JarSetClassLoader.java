package com.zenvotro.util.classutil;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Class loader over a growing set of jar files, delegating first to the loader of this class.
 */
public class JarSetClassLoader extends URLClassLoader {
  public JarSetClassLoader() {
    // Parent-first: a class the parent loader finds is never loaded from an added jar.
    super(new URL[0], JarSetClassLoader.class.getClassLoader());
  }

  public void addJar(String path) throws MalformedURLException {
    // A relative path resolves against the working directory.
    addURL(new File(path).toURI().toURL());
  }
}
