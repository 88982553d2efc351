/*
 * Runs once for each of three player screens. The first opening, on a fresh install, must list the
 * playlist_titles array and send the services LOAD and then EXPAND. The second opening must show
 * the same list after only LOAD, because the first opening left a playlist file named after the
 * screen.
 */
package com.priratra.djbarbiegirltiktok.terbaruoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerScreenTest {
  @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
  public static Collection<Object[]> screens() {
    return Arrays.asList(new Object[][] {
        {Audioplayer_1595933943_f547d2a9a3.class}, {Audioplayer_1595938951_85332abc74.class}, {Audioplayer_1595939205_68efd15df9.class}});
  }

  private final Class<? extends Activity> screen;

  public PlayerScreenTest(Class<? extends Activity> screen) {
    this.screen = screen;
  }

  @Before
  public void setUp() throws Exception {
    Host.reset();
  }

  /**
   * Keeps what follows the last dot of each handled action, so an action ending in ".action.LOAD"
   * gives "LOAD".
   */
  private static List<String> actions() {
    List<String> actions = new ArrayList<>();
    for (Intent intent : Host.handled) actions.add(intent.getAction().replaceAll(".*\\.", ""));
    return actions;
  }

  @Test
  public void opensOnAFreshInstallThenFromTheSavedPlaylist() {
    List<String> titles = Arrays.asList(RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.playlist_titles));
    List<String> shown = Host.openScreen(screen);
    // shown starts with the screen title, so only the entries from index 1 onward are rows.
    assertEquals(titles, shown.subList(1, shown.size()));
    assertEquals(Arrays.asList("LOAD", "EXPAND"), actions());

    // Only the record of handled intents is cleared. The saved file stays, because reset is not
    // called again.
    Host.handled.clear();
    assertEquals(shown, Host.openScreen(screen));
    assertEquals(Arrays.asList("LOAD"), actions());
    assertTrue(RuntimeEnvironment.getApplication().getFileStreamPath(screen.getSimpleName() + ".playlist").exists());
  }
}
