/*
 * View constraints for the "application/java" format, held as string properties by key: every
 * instance has a "region", and the position constructor also stores x and y as decimal strings
 * under the freeform region.
 */
package com.zenvotro.sharedlet;

import java.awt.Dimension;
import java.util.Hashtable;

public class JavaViewConstraints extends ViewConstraints {
  public static final String VIEWREGION_FREEFORM = "free";
  public static final String VIEWREGION_TOOL = "tool";
  public static final String VIEWREGION_CONTROL = "control";
  public static final String VIEWREGION_CONTROL_FIXED = "control_fixed";
  public static final String VIEWREGION_PRESENTATION = "present";
  public static final String VIEWREGION_APPLICATION = "application";

  private Hashtable properties = new Hashtable();

  public JavaViewConstraints (String viewRegion) {
    properties.put("region", viewRegion);
  }

  /**
   * For example (10, 20, size) gives region "free", x "10" and y "20", and the size goes to the
   * superclass as the preferred size.
   */
  public JavaViewConstraints(int x, int y, Dimension size) {
    setPreferredSize(size);

    properties.put("region",VIEWREGION_FREEFORM);
    properties.put("x",Integer.toString(x));
    properties.put("y",Integer.toString(y));
  }
  
  /**
   * Returns null for a key never set, such as "x" on a region-only instance.
   */
  public String getProperty(String key) {
    return (String)properties.get(key);
  }

  public String getFormatType() {
    return "application/java";
  }
}
