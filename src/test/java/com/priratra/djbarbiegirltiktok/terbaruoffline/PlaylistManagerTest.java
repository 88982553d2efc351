/*
 * Runs the same playlist checks against four IntentService classes whose static methods have
 * different names. Manager bundles method references to those methods, so each test can address
 * every class the same way. Action, broadcast and preferences names all come from a per-class
 * prefix. Each intent is handled by a fresh service instance, then the main looper is idled so
 * local broadcasts reach `caught`. The current playlist is static state set through the manager,
 * so setUp clears it before each test.
 */
package com.priratra.djbarbiegirltiktok.terbaruoffline;

import static com.priratra.djbarbiegirltiktok.terbaruoffline.Host.last;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

/** Load, expand, save, cancel and status of the four playlist managers, each by its own actions. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
  /**
   * Ends with a dot so that class and nested names can be appended directly.
   */
  private static final String PKG = "com.priratra.djbarbiegirltiktok.terbaruoffline.";
  /**
   * Extra keys share one prefix for all four managers, unlike the action and broadcast names.
   */
  private static final String EXTRA = PKG + "PlaylistManager.extra.";

  /** What differs between the managers: their names for the same things. */
  static final class Manager {
    final Class<? extends IntentService> type;
    final BiFunction<Context, String, Intent> loadIntent;
    final Consumer<Playlist> setPlaylist;
    final Supplier<Playlist> playlist;
    final Function<ContextWrapper, PlaylistStatus> status;
    final Predicate<ContextWrapper> expanding;
    final Predicate<ContextWrapper> loadingOrExpanding;
    final Predicate<ContextWrapper> savingOrExpanding;

    Manager(Class<? extends IntentService> type, BiFunction<Context, String, Intent> loadIntent, Consumer<Playlist> setPlaylist,
        Supplier<Playlist> playlist, Function<ContextWrapper, PlaylistStatus> status, Predicate<ContextWrapper> expanding,
        Predicate<ContextWrapper> loadingOrExpanding, Predicate<ContextWrapper> savingOrExpanding) {
      this.type = type;
      this.loadIntent = loadIntent;
      this.setPlaylist = setPlaylist;
      this.playlist = playlist;
      this.status = status;
      this.expanding = expanding;
      this.loadingOrExpanding = loadingOrExpanding;
      this.savingOrExpanding = savingOrExpanding;
    }

    /**
     * Strips the class-name suffix and adds ".PlaylistManager.". For example,
     * Audioplayer_1595933520_27ee214a2a_PlaylistManager gives PKG +
     * "Audioplayer_1595933520_27ee214a2a.PlaylistManager.". "action.", "broadcast." and the
     * preferences name are built on top of this.
     */
    String prefix() {
      return PKG + type.getSimpleName().replace("_PlaylistManager", "") + ".PlaylistManager.";
    }

    @Override
    public String toString() {
      return type.getSimpleName();
    }
  }

  @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
  public static Collection<Object[]> managers() {
    return Arrays.asList(new Object[][] {
        {new Manager(Audioplayer_1595933520_27ee214a2a_PlaylistManager.class, Audioplayer_1595933520_27ee214a2a_PlaylistManager::createLoadIntent,
            Audioplayer_1595933520_27ee214a2a_PlaylistManager::setCurrentPlaylist, Audioplayer_1595933520_27ee214a2a_PlaylistManager::getCurrentPlaylist,
            Audioplayer_1595933520_27ee214a2a_PlaylistManager::getStatus, Audioplayer_1595933520_27ee214a2a_PlaylistManager::isExpanding,
            Audioplayer_1595933520_27ee214a2a_PlaylistManager::isLoadingOrExpanding, Audioplayer_1595933520_27ee214a2a_PlaylistManager::isSavingOrExpanding)},
        {new Manager(Audioplayer_1595933943_f547d2a9a3_PlaylistManager.class, Audioplayer_1595933943_f547d2a9a3_PlaylistManager::buildLoadIntent,
            Audioplayer_1595933943_f547d2a9a3_PlaylistManager::setCurrentPlaylist, Audioplayer_1595933943_f547d2a9a3_PlaylistManager::getCurrentPlaylist,
            Audioplayer_1595933943_f547d2a9a3_PlaylistManager::getStatus, Audioplayer_1595933943_f547d2a9a3_PlaylistManager::isExpanding,
            Audioplayer_1595933943_f547d2a9a3_PlaylistManager::isLoadingOrExpanding, Audioplayer_1595933943_f547d2a9a3_PlaylistManager::isSavingOrExpanding)},
        {new Manager(Audioplayer_1595938951_85332abc74_PlaylistManager.class, Audioplayer_1595938951_85332abc74_PlaylistManager::createLoadIntent,
            Audioplayer_1595938951_85332abc74_PlaylistManager::setLoadedPlaylist, Audioplayer_1595938951_85332abc74_PlaylistManager::getLoadedPlaylist,
            Audioplayer_1595938951_85332abc74_PlaylistManager::getStatus, Audioplayer_1595938951_85332abc74_PlaylistManager::isExpanding,
            Audioplayer_1595938951_85332abc74_PlaylistManager::isLoading, Audioplayer_1595938951_85332abc74_PlaylistManager::isSavingOrExpanding)},
        {new Manager(Audioplayer_1595939205_68efd15df9_PlaylistManager.class, Audioplayer_1595939205_68efd15df9_PlaylistManager::createLoadIntent,
            Audioplayer_1595939205_68efd15df9_PlaylistManager::setLoadedPlaylist, Audioplayer_1595939205_68efd15df9_PlaylistManager::getLoadedPlaylist,
            Audioplayer_1595939205_68efd15df9_PlaylistManager::getStatus, Audioplayer_1595939205_68efd15df9_PlaylistManager::isExpanding,
            Audioplayer_1595939205_68efd15df9_PlaylistManager::isLoadingOrExpanding, Audioplayer_1595939205_68efd15df9_PlaylistManager::isSavingOrExpanding)},
    });
  }

  private final Manager manager;
  private Application app;
  private List<Intent> caught;

  public PlaylistManagerTest(Manager manager) {
    this.manager = manager;
  }

  @Before
  public void setUp() throws Exception {
    Host.reset();
    app = RuntimeEnvironment.getApplication();
    // The setter is a static method, so the playlist it holds is shared across tests. Each test
    // starts with none.
    manager.setPlaylist.accept(null);
    String broadcast = manager.prefix() + "broadcast.";
    // Listens for all five broadcasts of this manager. Host.reset has just dropped the receivers
    // of earlier tests.
    caught = Host.catchBroadcasts(broadcast + "PLAYLIST_LOADED", broadcast + "PLAYLIST_NOT_LOADED", broadcast + "PLAYLIST_EXPANDED",
        broadcast + "PLAYLIST_SAVED", broadcast + "ERROR");
  }

  /**
   * handleIntent runs the service's work on the test thread. Idling the looper afterwards delivers
   * the broadcasts that work queued.
   */
  private static void handle(IntentServiceController<? extends IntentService> created) {
    created.handleIntent();
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void handle(Intent intent) {
    // Builds a new service instance for every intent, as the system does for each start of an
    // IntentService.
    handle(Robolectric.buildIntentService(manager.type, intent).create());
  }

  /**
   * An explicit intent to the manager class with no data URI. Its action is the prefix, then
   * "action.", then the name.
   */
  private Intent action(String name) {
    return new Intent(manager.prefix() + "action." + name, null, app, manager.type);
  }

  /**
   * Passes the resource ids of four parallel arrays: files, titles, descriptions and track types.
   * SAVE_AFTER_EXPANDING makes a successful expand also write the playlist to the given file.
   */
  private Intent expandIntent(String filename) {
    return action("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files).putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions).putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
        .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true).putExtra(EXTRA + "FILENAME", filename);
  }

  /**
   * Returns the newest broadcast of that name, and fails with the name when none was caught.
   */
  private Intent received(String name) {
    Intent intent = last(caught, manager.prefix() + "broadcast." + name);
    assertNotNull(name + " expected", intent);
    return intent;
  }

  /**
   * A playlist with id "tones" and name "Tones" that has no tracks yet.
   */
  private static Playlist header() {
    return new Playlist.PlaylistBuilder("tones", "Tones").build();
  }

  private List<String> titles() {
    List<String> titles = new ArrayList<>();
    for (AudioItem item : manager.playlist.get().tracks) titles.add(item.title);
    return titles;
  }

  @Test
  public void expandMakesTheTracksFromTheArraysAndSavesThem() throws Exception {
    // Expand fills the current playlist, so the header is set first. It should then broadcast
    // EXPANDED with the id, and SAVED with the file name, and leave the status at SAVED.
    manager.setPlaylist.accept(header());
    handle(expandIntent("tones.playlist"));
    assertEquals("tones", received("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
    assertEquals("tones.playlist", received("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
    assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.playlist_titles)), titles());
    assertEquals("tracks/tone_c.wav", manager.playlist.get().tracks.get(1).location);
    assertEquals(PlaylistStatus.SAVED, manager.status.apply(app));
    // the audio service is handed the expanded playlist
    Field held = AudioService.class.getDeclaredField("playlist");
    held.setAccessible(true);
    assertSame(manager.playlist.get(), held.get(null));

    // With no current playlist there is nothing to expand, so the result is an ERROR broadcast.
    manager.setPlaylist.accept(null);
    handle(expandIntent("tones.playlist"));
    assertEquals("ERROR_EXPANDING", received("ERROR").getStringExtra(EXTRA + "STATUS"));
  }

  @Test
  public void loadReadsASavedPlaylistFreshOrStale() throws Exception {
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("tones", "Tones");
    builder.author = "Tester";
    // The builder takes parallel arrays of locations, titles, descriptions and types; one asset
    // track is enough here.
    Playlist saved = builder.addTracks(new String[] {"tracks/a.wav"}, new String[] {"A"}, new String[] {"a"}, new String[] {"asset"}).build();
    new Playlist.PlaylistFile(saved).save(app, "saved.playlist");

    // A load restores the id, the tracks, the name and the author, and sets the status to FRESH.
    handle(manager.loadIntent.apply(app, "saved.playlist"));
    assertEquals("tones", received("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
    assertEquals(Arrays.asList("A"), titles());
    assertEquals("Tones", manager.playlist.get().name);
    assertEquals("Tester", manager.playlist.get().author);
    assertEquals(PlaylistStatus.FRESH, manager.status.apply(app));

    // older than the max age the intent gives
    Thread.sleep(20);
    // After the 20 ms sleep the file is older than the 10 ms limit. caught is cleared so that
    // received() sees only this load's broadcast.
    caught.clear();
    handle(action("LOAD").putExtra(EXTRA + "FILENAME", "saved.playlist").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
    assertEquals("STALE", received("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    // within the default age of a day
    handle(action("LOAD").putExtra(EXTRA + "FILENAME", "saved.playlist"));
    received("PLAYLIST_LOADED");
  }

  @Test
  public void loadWithoutAUsableFileIsNotLoadedOrAnError() throws Exception {
    // A missing file is reported as not loaded with NOT_FOUND, not through ERROR.
    handle(manager.loadIntent.apply(app, "missing.playlist"));
    assertEquals("NOT_FOUND", received("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

    // A timestamp that cannot be read makes the load fail, but this too is reported as not loaded,
    // with ERROR_LOADING.
    try (FileOutputStream out = app.openFileOutput("broken.playlist", Context.MODE_PRIVATE)) {
      out.write("timestamp=yesterday\n".getBytes("UTF-8"));
    }
    handle(manager.loadIntent.apply(app, "broken.playlist"));
    assertEquals("ERROR_LOADING", received("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

    // An empty file name takes the other path: an ERROR broadcast.
    handle(manager.loadIntent.apply(app, ""));
    assertEquals("ERROR_LOADING", received("ERROR").getStringExtra(EXTRA + "STATUS"));
  }

  @Test
  public void saveWritesTheCurrentPlaylistOrFails() {
    // setUp left no current playlist, so a save fails even when it has a file name.
    handle(action("SAVE").putExtra(EXTRA + "FILENAME", "none.playlist"));
    assertEquals("ERROR_SAVING", received("ERROR").getStringExtra(EXTRA + "STATUS"));

    manager.setPlaylist.accept(header());
    // Cleared so that the next ERROR read comes from this save. Having a playlist but no FILENAME
    // extra also fails.
    caught.clear();
    handle(action("SAVE"));
    assertEquals("ERROR_SAVING", received("ERROR").getStringExtra(EXTRA + "STATUS"));

    // A save needs both a playlist and a file name; the file then appears in the app's files
    // directory.
    handle(action("SAVE").putExtra(EXTRA + "FILENAME", "header.playlist"));
    assertEquals("header.playlist", received("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
    assertTrue(app.getFileStreamPath("header.playlist").exists());
  }

  @Test
  public void cancelStopsTheLoadOrExpandUnderWay() throws Exception {
    new Playlist.PlaylistFile(header()).save(app, "header.playlist");
    // CANCEL reaches the same instance through onStartCommand before its queued load is handled,
    // so the load finds itself cancelled.
    IntentServiceController<? extends IntentService> loading =
        Robolectric.buildIntentService(manager.type, manager.loadIntent.apply(app, "header.playlist")).create();
    loading.get().onStartCommand(action("CANCEL"), 0, 1);
    handle(loading);
    assertEquals("CANCELLED_LOADING", received("ERROR").getStringExtra(EXTRA + "STATUS"));

    manager.setPlaylist.accept(header());
    IntentServiceController<? extends IntentService> expanding = Robolectric.buildIntentService(manager.type, expandIntent("tones.playlist")).create();
    expanding.get().onStartCommand(action("CANCEL"), 0, 1);
    caught.clear();
    handle(expanding);
    // The first broadcast after the clear must be the cancellation. The tracks stay empty, so a
    // cancelled expand adds nothing.
    assertEquals("CANCELLED_EXPANDING", caught.get(0).getStringExtra(EXTRA + "STATUS"));
    assertTrue(manager.playlist.get().tracks.isEmpty());
  }

  @Test
  public void statusIsReadBackFromAnyComponent() {
    // With no stored status the manager reports UNKNOWN.
    assertEquals(PlaylistStatus.UNKNOWN, manager.status.apply(app));
    for (PlaylistStatus status : new PlaylistStatus[] {PlaylistStatus.LOADING, PlaylistStatus.EXPANDING, PlaylistStatus.SAVING}) {
      // Writes STATUS straight into the preferences named by the prefix without its trailing dot.
      // commit() stores it before the manager reads it back.
      app.getSharedPreferences(manager.prefix().substring(0, manager.prefix().length() - 1), Context.MODE_PRIVATE).edit()
          .putString("STATUS", status.name()).commit();
      assertEquals(status, manager.status.apply(app));
      // Expected truth table: expanding holds only for EXPANDING. loadingOrExpanding holds for
      // LOADING and EXPANDING. savingOrExpanding holds for SAVING and EXPANDING.
      assertEquals(status == PlaylistStatus.EXPANDING, manager.expanding.test(app));
      assertEquals(status != PlaylistStatus.SAVING, manager.loadingOrExpanding.test(app));
      assertEquals(status != PlaylistStatus.LOADING, manager.savingOrExpanding.test(app));
    }
  }
}
