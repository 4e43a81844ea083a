package com.zenvotro.util.ui;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;

/**
 * Sets up image buttons.
 */
public class ButtonManager {
  /**
   * Gives the button its label and tool tip, its font, its text and shadow colours (passive,
   * active, disabled) with the shadow's offset, and its images: resources[0..2] the passive left,
   * middle and right parts, resources[3..5] the active ones. Its height is that of the tallest
   * part and the font.
   */
  public static void buildButton(Container parent, ImageButton button, String[] resources,
                                 String label, String toolTip, Color[] textColors,
                                 Color[] shadowColors, int shadowOffset, Font font) {
    button.setText(label);
    button.setToolTipText(toolTip);
    button.setFont(font);
    button.m_textColors = textColors;
    button.m_shadowColors = shadowColors;
    button.m_shadowOffset = shadowOffset;
    // Starts from the text height plus the shadow offset above and below, so 15 + 2 * 2 = 19.
    int height = button.getFontMetrics(font).getHeight() + 2 * shadowOffset;
    for (int i = 0; i < button.m_images.length; i++) {
      // resources needs six entries; a null entry or a missing resource leaves that part
      // unpainted.
      button.m_images[i] = button.loadImage(resources[i]);
      if (button.m_images[i] != null) {
        height = Math.max(height, button.m_images[i].getHeight(parent));
      }
    }
    // Width is the label plus 20 pixels; the image widths do not count.
    button.setPreferredSize(new Dimension(button.getFontMetrics(font).stringWidth(label) + 20, height));
  }
}
