/*
 * Service that places sharedlet views into named screen regions: listeners can be registered,
 * views switched on or off singly or per region, and each region's position and size queried.
 */
package com.zenvotro.sharedlet;

import java.awt.Dimension;
import java.awt.Point;

public interface LayoutService extends SharedletService {
  // Explicit layout management services
  public void addLayoutListener(LayoutServiceListener listener);
  public void removeLayoutListener(LayoutServiceListener listener);

  public void activateViews(String region);
  public void deactivateViews(String region);

  public void activateView(SharedletView view);
  public void deactivateView(SharedletView view);

  public String[] getSupportedRegions();
  public Point getRegionPosition(String region);
  public Dimension getRegionDimension(String region);
}
