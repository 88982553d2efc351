/*
 * Checks that ColumnGridLayoutManager picks its column count from the configured screen. Each case
 * sets Robolectric qualifiers, hosts a RecyclerView in a fresh activity and lets the main looper
 * lay it out. It then reads the span count the manager settled on.
 */
package com.priratra.djbarbiegirltiktok.terbaruoffline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

  /**
   * The 2 passed in is the starting span. The count is read only after the looper idles, because
   * the list must be attached and measured before the manager can settle its columns.
   */
  private static int columnsOn(String qualifiers) {
    RuntimeEnvironment.setQualifiers(qualifiers);
    Activity activity = Robolectric.setupActivity(Activity.class);
    RecyclerView recycler = new RecyclerView(activity);
    ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
    recycler.setLayoutManager(manager);
    activity.setContentView(recycler);
    shadowOf(Looper.getMainLooper()).idle();
    return manager.getSpanCount();
  }

  @Test
  public void tabletSidewaysGetsColumnsOfTheUprightWidth() {
    // upright width 1200 / span 2 = 600; a list 1800 wide gives 3 columns of 600
    assertEquals(3, columnsOn("w1800dp-h1200dp-xlarge-land-mdpi"));
    // Upright, the list is exactly the upright width, so it keeps the starting 2 columns.
    assertEquals(2, columnsOn("w1200dp-h1800dp-xlarge-port-mdpi"));
    // A small landscape phone stays at 2 columns.
    assertEquals(2, columnsOn("w640dp-h360dp-normal-land-mdpi"));
  }
}
