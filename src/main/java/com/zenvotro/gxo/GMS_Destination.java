package com.zenvotro.gxo;

/**
 * Where a request is sent.
 */
public interface GMS_Destination {
}
