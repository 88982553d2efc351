/*
 * Runs once for each of three player screens. Each run knows the name of the field where that
 * screen records load errors, and what its info dialog shows in the genre-or-year row. setUp opens
 * the screen and waits for its rows. The tests then tap or long-press rows, or call private
 * methods by reflection, and use runUntil to drive the looper and services until the effect shows.
 * Assets are known to the media shadows as "asset@" plus their start offset; asset() builds the
 * same key, so the media info and metadata registered here match what the app opens.
 */
package com.priratra.djbarbiegirltiktok.terbaruoffline;

import static com.priratra.djbarbiegirltiktok.terbaruoffline.Host.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** On each player screen: tap a track to play it, long-press it for its info. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerTrackTest {
  @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
  public static Collection<Object[]> screens() {
    return Arrays.asList(new Object[][] {
        {Audioplayer_1595933943_f547d2a9a3.class, "trackLoadError", "Pop"},
        {Audioplayer_1595938951_85332abc74.class, "trackLoadError", "2020"},
        {Audioplayer_1595939205_68efd15df9.class, "statusMessage", "Pop"}});
  }

  private final Class<? extends Activity> screen;
  /**
   * Name of the private String field the screen writes load errors into. The name differs between
   * screens.
   */
  private final String errorField;
  /**
   * The text expected in the genre-or-year row when the track's genre is Pop and its year is 2020.
   */
  private final String genreOrYear;
  private Activity activity;
  private RecyclerView list;

  public PlayerTrackTest(Class<? extends Activity> screen, String errorField, String genreOrYear) {
    this.screen = screen;
    this.errorField = errorField;
    this.genreOrYear = genreOrYear;
  }

  @Before
  public void setUp() throws Exception {
    Host.reset();
    // the host's part: the shadows know a track by where it starts in the app's package
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    activity = Robolectric.buildActivity(screen).setup().get();
    list = activity.findViewById(R.id.track_list);
    runUntil(() -> list.getChildCount() > 0);
  }

  /**
   * Opens the asset only to read its start offset and length. The descriptor is closed once the
   * key is built.
   */
  private DataSource asset(String path) throws Exception {
    try (AssetFileDescriptor fd = activity.getAssets().openFd(path)) {
      return DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
    }
  }

  /**
   * Fills an AudioItem directly. Its type decides how the screen loads the track: "stream" or
   * TrackLoader.TYPE_ASSET.
   */
  private static AudioItem item(String title, String location, String type) {
    AudioItem item = new AudioItem();
    item.title = title;
    item.location = location;
    item.type = type;
    return item;
  }

  /**
   * getDeclaredMethod finds only methods declared on the screen class itself. Anything the method
   * throws comes back wrapped in InvocationTargetException.
   */
  private void call(String method, AudioItem item) throws Exception {
    Method m = screen.getDeclaredMethod(method, AudioItem.class);
    m.setAccessible(true);
    m.invoke(activity, item);
  }

  /**
   * Reads the screen's error field; null means no failure has been recorded.
   */
  private String error() throws Exception {
    Field field = screen.getDeclaredField(errorField);
    return (String) field.get(activity);
  }

  private String shown(Dialog dialog, int view) {
    return ((TextView) dialog.findViewById(view)).getText().toString();
  }

  private Dialog infoDialog() {
    // dialog 3, the progress dialog, is an AlertDialog too
    runUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
    return ShadowDialog.getLatestDialog();
  }

  @Test
  public void tapPlaysTheTrackThroughAudioService() throws Exception {
    // Registers a 500 ms duration with no preparation delay for tone_a, so the shadow player can
    // prepare and start it.
    ShadowMediaPlayer.addMediaInfo(asset("tracks/tone_a.wav"), new ShadowMediaPlayer.MediaInfo(500, 0));
    list.getChildAt(0).performClick();
    // The tap must start AudioService through Host.runStartedServices, and its player must report
    // that it is playing.
    runUntil(() -> Host.running.get(AudioService.class) != null && ((AudioService) Host.running.get(AudioService.class)).player.isPlaying());

    // The foreground notification carries the track title as its title and the playlist name as
    // its text.
    Notification playing = shadowOf(Host.running.get(AudioService.class)).getLastForegroundNotification();
    assertEquals("Tone A", playing.extras.getString(Notification.EXTRA_TITLE));
    assertEquals(activity.getString(R.string.playlist_name), playing.extras.getString(Notification.EXTRA_TEXT));
  }

  @Test
  public void longPressShowsTheInfoReadOffTheTrack() throws Exception {
    // The metadata is keyed to tone_c's asset; row 1 is that track in the expanded playlist order.
    DataSource toneC = asset("tracks/tone_c.wav");
    ShadowMediaMetadataRetriever.addMetadata(toneC, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tester");
    ShadowMediaMetadataRetriever.addMetadata(toneC, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
    ShadowMediaMetadataRetriever.addMetadata(toneC, MediaMetadataRetriever.METADATA_KEY_GENRE, "Pop");
    ShadowMediaMetadataRetriever.addMetadata(toneC, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
    list.getChildAt(1).performLongClick();
    // The progress dialog is shown at once, before any looper runs; the info dialog replaces it
    // only after the track has been read.
    assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

    Dialog info = infoDialog();
    // The comment row is empty because no comment metadata was registered.
    assertEquals(Arrays.asList("Tone C", "Tester", "Tones", genreOrYear, "", "tracks/tone_c.wav"),
        Arrays.asList(shown(info, R.id.info_title), shown(info, R.id.info_artist), shown(info, R.id.info_album),
            shown(info, R.id.info_genre_year), shown(info, R.id.info_comment), shown(info, R.id.info_location)));
  }

  @Test
  public void loadFailuresRecordOnlyCodesMinusOneAndMinusThree() throws Exception {
    // A stream item fails to load, and the recorded error names the type.
    call("playTrack", item("Radio", "http://radio/live", "stream"));
    runUntil(() -> {
      try {
        return error() != null;
      } catch (Exception e) {
        throw new AssertionError(e);
      }
    });
    assertTrue(error(), error().contains("stream"));

    // A missing asset also fails. The wait is on the file name, because the error from the stream
    // is still set and is not null.
    call("playTrack", item("Lost", "tracks/lost.wav", TrackLoader.TYPE_ASSET));
    runUntil(() -> {
      try {
        return error().contains("lost.wav");
      } catch (Exception e) {
        throw new AssertionError(e);
      }
    });

    // The error is cleared, then the screen's inner listener is built directly. As an inner class
    // its constructor takes the screen first, then the AudioItem. Failure code -2 must leave the
    // field null.
    screen.getDeclaredField(errorField).set(activity, null);
    TrackLoader.TrackLoadListener listener = (TrackLoader.TrackLoadListener) Class.forName(screen.getName() + "$AudioTrackLoadListener")
        .getDeclaredConstructor(screen, AudioItem.class).newInstance(activity, item("Tone A", "tracks/tone_a.wav", "asset"));
    listener.onTrackLoadFailed("busy", -2);
    assertNull(error());
  }

  @Test
  public void infoFallsBackToTitleAndLocationOrToastsWhenItCantBeRead() throws Exception {
    // For a stream item the info dialog still opens, with the item's title and location and an
    // empty artist.
    call("readTrackInfo", item("Radio", "http://radio/live", "stream"));
    Dialog info = infoDialog();
    assertEquals(Arrays.asList("Radio", "", "http://radio/live"),
        Arrays.asList(shown(info, R.id.info_title), shown(info, R.id.info_artist), shown(info, R.id.info_location)));

    // A missing asset shows no dialog; it shows the unable_to_get_track_info toast instead.
    call("readTrackInfo", item("Lost", "tracks/lost.wav", TrackLoader.TYPE_ASSET));
    runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
    assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
  }
}
