/*
 * Builds a white panel that shows one image, read from a resource beside this class, in a label.
 */
package com.zenvotro.sharedlet.framework;

import com.zenvotro.util.io.StreamUtil;

import java.awt.Color;
import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

class BlankPanel
    extends JPanel {
  ImageIcon icon;

  public BlankPanel() {
    try {
      // The resource name resolves relative to this class's package.
      icon = new ImageIcon(StreamUtil.inputStreamToBytes(this.getClass().
          getResourceAsStream("logoBlue.gif")));
    }
    catch (IOException e) {
      // On failure the icon stays null, so the label added below shows no image.
      e.printStackTrace();
    }
    add(new JLabel(icon));
    setBackground(Color.white);
  }
}
