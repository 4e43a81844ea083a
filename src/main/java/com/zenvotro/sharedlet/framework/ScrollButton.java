/*
 * Button whose icon is loaded from a class resource at the path given to its constructor.
 */
package com.zenvotro.sharedlet.framework;

import com.zenvotro.util.io.StreamUtil;
import com.zenvotro.util.misc.LogManager;

import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.JButton;

class ScrollButton extends JButton
{
  ImageIcon  m_icon;
  String     m_iconName;

  public ScrollButton(String iconName)
  {
    m_iconName = iconName;

    // Load the icon from a class resource
    try
    {
       // The path resolves relative to this class's package unless it starts with '/'. On
       // IOException, m_icon stays null and the button is left without an icon.
       m_icon = new ImageIcon(StreamUtil.inputStreamToBytes(getClass().getResourceAsStream(m_iconName)));
    }
    catch (IOException e)
    {
      LogManager.err("LayoutService", "Unable to get Icon " + m_iconName);
    }
    this.setIcon(m_icon);
  }
}
