/*
 * Draws a JButton from up to three images chosen by its selection state, then centres its label,
 * drawing a shadow first, offset beneath it. ButtonManager fills the package-private images,
 * colours and offset.
 */
package com.zenvotro.util.ui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JButton;

/**
 * Button drawn from left, middle and right images, passive or active (selected), with its label
 * over them. The images are resources beside the given class.
 */
public class ImageButton extends JButton {
  private Class m_base;
  // left, middle, right: passive, then active
  Image[] m_images = new Image[6];
  /**
   * Indexed by state: 0 enabled, 1 selected, 2 disabled; the shadow array starts as this same
   * array.
   */
  Color[] m_textColors = {Color.black, Color.black, Color.gray};
  Color[] m_shadowColors = m_textColors;
  int m_shadowOffset = 0;

  public ImageButton(Class base) {
    m_base = base;
    setBorderPainted(false);
    setContentAreaFilled(false);
    setFocusPainted(false);
  }

  Image loadImage(String name) {
    URL url = name == null ? null : m_base.getResource(name);
    return url == null ? null : new ImageIcon(url).getImage();
  }

  protected void paintComponent(Graphics g) {
    // Selected buttons use images 3 to 5, the others 0 to 2.
    int part = isSelected() ? 3 : 0;
    int w = getWidth(), h = getHeight();
    Image left = m_images[part], middle = m_images[part + 1], right = m_images[part + 2];
    int lw = left == null ? 0 : left.getWidth(this);
    int rw = right == null ? 0 : right.getWidth(this);
    if (left != null) g.drawImage(left, 0, 0, lw, h, this);
    // The middle image is stretched over the width left between the two ends.
    if (middle != null) g.drawImage(middle, lw, 0, w - lw - rw, h, this);
    if (right != null) g.drawImage(right, w - rw, 0, rw, h, this);
    int state = !isEnabled() ? 2 : isSelected() ? 1 : 0;
    String text = getText();
    g.setFont(getFont());
    int x = (w - g.getFontMetrics().stringWidth(text)) / 2;
    // Centres the baseline: with a height of 30, ascent 12 and descent 3, y is (30 + 12 - 3) / 2 =
    // 19.
    int y = (h + g.getFontMetrics().getAscent() - g.getFontMetrics().getDescent()) / 2;
    g.setColor(m_shadowColors[state]);
    g.drawString(text, x + m_shadowOffset, y + m_shadowOffset);
    g.setColor(m_textColors[state]);
    g.drawString(text, x, y);
  }
}
