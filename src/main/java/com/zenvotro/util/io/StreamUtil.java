package com.zenvotro.util.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stream helpers.
 */
public class StreamUtil {
  /**
   * Reads the stream to its end and closes it.
   */
  public static byte[] inputStreamToBytes(InputStream in) throws IOException {
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      int n;
      // read returns -1 only at end of stream; each pass copies up to 4096 bytes.
      while ((n = in.read(buffer)) != -1) {
        out.write(buffer, 0, n);
      }
      return out.toByteArray();
    }
    finally {
      // Closed even when reading fails.
      in.close();
    }
  }
}
