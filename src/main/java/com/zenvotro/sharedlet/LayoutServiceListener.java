package com.zenvotro.sharedlet;

import java.util.EventListener;

/**
 * Listener registered with the LayoutService.
 */
public interface LayoutServiceListener extends EventListener {
}
