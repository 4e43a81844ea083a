package com.zenvotro.sharedlet;

import java.io.File;
import java.io.IOException;

/**
  Use this service to get parameters from the program descriptor,
  or to create temporary files.
 */

public
interface PersistentStoreService extends SharedletService {
  /**
   * Set a named parameter to the specified String value
   * @param name Name of the parameter to set.
   * @param data Value of the parameter to set.
   */
  public void setParameter(String name, String data);

  /**
   * Get the value of a named parameter
   */
  public String getParameter(String name);

  /**
   * Returns the root under which temporary files are placed.
   */
  public String getTemporaryFileRoot();

  /**
   * Returns a file handle to a scratch file.
   */
  public File createTemporaryFile(String type) throws IOException;
}
