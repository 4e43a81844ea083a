package com.zenvotro.gxo;

/**
 * Chooses a destination of a stream.
 */
public interface GMS_DestinationSelector {
}
