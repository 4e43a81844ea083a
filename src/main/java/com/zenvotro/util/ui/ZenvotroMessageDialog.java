/*
 * Wraps a JOptionPane in a modeless JDialog sized to the pane and centred on the parent.
 */
package com.zenvotro.util.ui;

import java.awt.Frame;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * Dialog showing a message of a JOptionPane message type; it closes on OK.
 */
public class ZenvotroMessageDialog extends JDialog {
  public ZenvotroMessageDialog(Frame parent, String message, String title, int messageType) {
    super(parent, title);
    JOptionPane pane = new JOptionPane(message, messageType);
    // The pane sets its value property when a button is pressed, and that disposes the dialog.
    pane.addPropertyChangeListener(JOptionPane.VALUE_PROPERTY, new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent e) {
        dispose();
      }
    });
    setContentPane(pane);
    pack();
    setLocationRelativeTo(parent);
  }
}
