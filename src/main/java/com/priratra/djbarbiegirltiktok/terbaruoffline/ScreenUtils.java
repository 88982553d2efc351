/*
 * Static screen checks read from the current resources' configuration and display metrics.
 */
package com.priratra.djbarbiegirltiktok.terbaruoffline;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

public final class ScreenUtils {

  private ScreenUtils() {
  }

  /**
   * A large or xlarge screen layout, or a smallest width of 600dp or more.
   */
  public static boolean isTablet(Context context) {
    Configuration config = context.getResources().getConfiguration();
    // The mask keeps only the size bits; SMALL, NORMAL, LARGE and XLARGE rise in that order, so >=
    // LARGE takes both large sizes.
    int size = config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    return size >= Configuration.SCREENLAYOUT_SIZE_LARGE || config.smallestScreenWidthDp >= 600;
  }

  /**
   * The screen's width in pixels as held upright: the shorter side, whatever the orientation.
   */
  public static int getScreenWidth(Context context) {
    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    // A 1080 by 1920 display gives 1080 in portrait and in landscape alike.
    return Math.min(metrics.widthPixels, metrics.heightPixels);
  }
}
