/*
 * AWT dialog with no owner frame, 300 by 100 pixels, showing a centred wait label in the middle of
 * the screen.
 */
package com.zenvotro.util.ui;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Label;

/**
 * Window shown while the framework starts.
 */
public class LoadingDialog extends Dialog {
  public LoadingDialog() {
    super((Frame) null, "Loading");
    add(new Label("Loading, please wait...", Label.CENTER), BorderLayout.CENTER);
    setSize(300, 100);
    setLocationRelativeTo(null);
  }
}
