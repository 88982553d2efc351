/*
 * Finds every launcher activity in the app's own package and opens each one through
 * Host.openScreen on two passes. The screen list is resolved once and reused, so both passes visit
 * the same activities in the same order.
 */
package com.priratra.djbarbiegirltiktok.terbaruoffline;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start, with Robolectric as the host (mvn -q test -Dtest=Start): opens each launcher
 * screen as the launcher would, lets the playlist services it starts run, and prints its title and
 * the track titles its list shows. Run twice in one go: a fresh install, then a second start.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test
  @SuppressWarnings("unchecked")
  public void start() throws Exception {
    // setPackage keeps other installed packages' launcher activities out of the query.
    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage(RuntimeEnvironment.getApplication().getPackageName());
    // An empty result makes each pass print only its header.
    List<ResolveInfo> screens = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
    for (String run : new String[] {"fresh install", "second start"}) {
      System.out.println("== " + run);
      for (ResolveInfo screen : screens) {
        // The unchecked cast assumes each resolved name is an Activity subclass; Class.forName
        // throws if the class can't be loaded.
        List<String> shown = Host.openScreen((Class<? extends Activity>) Class.forName(screen.activityInfo.name));
        // get(0) throws if openScreen returns an empty list, ending the test.
        System.out.println(shown.get(0) + " (" + screen.activityInfo.name + ")");
        // With a single element, subList(1, 1) is empty, so no track lines print.
        for (String title : shown.subList(1, shown.size())) System.out.println("  " + title);
      }
    }
  }
}
