package com.zenvotro.sonicmq;

import com.zenvotro.gxo.GMS_DestinationSelector;

/**
 * Selects the destination that reaches every subscriber of a stream.
 */
public class GMS_MulticastDestinationSelector implements GMS_DestinationSelector {
}
