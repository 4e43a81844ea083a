package com.zenvotro.sharedlet;

import com.zenvotro.gxo.GMS_Stream;
import com.zenvotro.gxo.GMS_StreamFactory;
import com.zenvotro.gxo.GXO_Exception;
import com.zenvotro.naming.NamingException;

/**
 * Service giving a sharedlet access to named GMS streams over its connection.
 */
public interface CommunicationService extends SharedletService {
  // get the string that identifies your connection
  public String getConnectionID();
  // get an object that can create streams
  public GMS_StreamFactory getStreamFactory();
  // create a stream with the given name
  public GMS_Stream createStream(String streamName) throws NamingException, GXO_Exception;
  // look up a stream with the given name
  public GMS_Stream findStream(String streamName) throws NamingException;
}
