/*
 * Runs AudioCacheService under Robolectric against a loopback HTTP server that serves one
 * 100000-byte song. Each test drives the service by intents or method calls, waits through
 * Host.runUntil for a broadcast in caught, then checks the item's status, the file on disk, the
 * saved index and the foreground state. slow.mp3 holds after its first 16384 bytes until release
 * is counted down, which lets a test cancel mid-download.
 */
package com.priratra.djbarbiegirltiktok.terbaruoffline;

import static com.priratra.djbarbiegirltiktok.terbaruoffline.Host.last;
import static com.priratra.djbarbiegirltiktok.terbaruoffline.Host.runUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
  /**
   * Prefix for the service's actions; tests append DOWNLOAD, DELETE, SAVE_CACHE or LOAD_CACHE.
   */
  private static final String ACTION = "com.priratra.djbarbiegirltiktok.terbaruoffline.AudioCache.action.";
  /**
   * Each byte is its index's low eight bits, so a reordered or truncated copy fails
   * assertArrayEquals.
   */
  private final byte[] song = new byte[100000];
  /**
   * Holds slow.mp3 after its first chunk; tearDown counts it down so no server thread sits out the
   * 10 second wait.
   */
  private final CountDownLatch release = new CountDownLatch(1);
  /**
   * volatile because it is written on the server's threads and read on the test thread.
   */
  private volatile String accept;
  private HttpServer server;
  private Application app;
  private AudioCacheService service;
  private List<Intent> caught;

  @Before
  public void setUp() throws Exception {
    Host.reset();
    // The mounted state that StorageUtils.isWritable checks.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    for (int i = 0; i < song.length; i++) song[i] = (byte) i;
    // Port 0 takes any free port on loopback; url reads back the one given.
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    // A pool, so a held slow.mp3 doesn't block other requests.
    server.setExecutor(Executors.newCachedThreadPool());
    serve("/song.mp3", "audio/mpeg", false);
    serve("/slow.mp3", "audio/mpeg", true);
    // The charset parameter checks that the downloader matches on the bare media type.
    serve("/page.html", "text/html; charset=utf-8", false);
    server.start();
    app = RuntimeEnvironment.getApplication();
    service = Robolectric.buildService(AudioCacheService.class).create().get();
    caught = Host.catchBroadcasts(AudioCacheService.BROADCAST_STATUS_CHANGE, AudioCacheService.BROADCAST_DOWNLOADED,
        AudioCacheService.BROADCAST_DOWNLOADING, AudioCacheService.BROADCAST_ALREADY_IN_CACHE, AudioCacheService.BROADCAST_DELETED,
        AudioCacheService.BROADCAST_LOADED, AudioCacheService.BROADCAST_SAVED, AudioCacheService.BROADCAST_ERROR, "autoplay");
  }

  @After
  public void tearDown() {
    release.countDown();
    server.stop(0);
  }

  private void serve(String path, String type, boolean slow) {
    server.createContext(path, exchange -> {
      accept = exchange.getRequestHeaders().getFirst("Accept");
      exchange.getResponseHeaders().set("Content-Type", type);
      // Declares the full length, so the client knows total and sends PROGRESS once a percent.
      exchange.sendResponseHeaders(200, song.length);
      try (OutputStream out = exchange.getResponseBody()) {
        // 16384 bytes, one FileDownloader buffer, flushed so the client gets them before the wait.
        out.write(song, 0, 16384);
        out.flush();
        if (slow) release.await(10, TimeUnit.SECONDS);
        out.write(song, 16384, song.length - 16384);
      } catch (InterruptedException e) {
        // Restores the interrupt flag; the rest of the body is then never written.
        Thread.currentThread().interrupt();
      }
    });
  }

  private String url(String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  private void waitFor(String action) {
    // Matches the last caught broadcast with that action, so caught must be cleared first or an
    // old one counts.
    runUntil(() -> last(caught, action) != null);
  }

  private String downloadSong(String uri) {
    caught.clear();
    service.onStartCommand(new Intent(ACTION + "DOWNLOAD").putExtra(AudioCacheService.EXTRA_FROM_URI, uri), 0, 1);
    waitFor(AudioCacheService.BROADCAST_DOWNLOADED);
    return service.getFilePath(uri);
  }

  @Test
  public void downloadFetchesTheTrackMarksItAndSavesTheCache() throws Exception {
    // Names the index the download is saved into and later read back from.
    service.selectCache("downloads");
    String uri = url("/song.mp3");
    String path = downloadSong(uri);

    assertArrayEquals(song, Files.readAllBytes(new File(path).toPath()));
    assertEquals("audio/*", accept);
    assertNotNull(last(caught, AudioCacheService.BROADCAST_DOWNLOADING));
    assertTrue(service.isDownloaded(uri));
    assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(uri).status);
    // Foreground ends with the download.
    assertTrue(shadowOf(service).isForegroundStopped());
    waitFor(AudioCacheService.BROADCAST_SAVED);
    // The saved index, read back from disk, has the item marked downloaded.
    assertTrue(AudioCacheMap.read(app, "downloads", 10).isDownloaded(uri));

    // a second download of it only answers, and counts no download
    assertTrue(service.startDownload(uri));
    Host.runUntil(() -> last(caught, AudioCacheService.BROADCAST_ALREADY_IN_CACHE) != null);
    assertEquals(path, last(caught, AudioCacheService.BROADCAST_ALREADY_IN_CACHE).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  @Test
  public void refusedOrFailingDownloadsEndInErrorWithAMessage() {
    // page.html is refused for its text/html type; gone.mp3 has no handler, so the server answers
    // 404.
    for (String path : new String[] {"/page.html", "/gone.mp3"}) {
      caught.clear();
      String uri = url(path);
      service.startDownload(uri);
      waitFor(AudioCacheService.BROADCAST_ERROR);
      String message = last(caught, AudioCacheService.BROADCAST_ERROR).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
      assertTrue(message, message.contains(path.equals("/page.html") ? "text/html" : "404"));
      assertEquals(CacheItem.Status.ERROR, service.getItem(uri).status);
      // The downloader deletes the partial file on failure.
      assertFalse(new File(service.getFilePath(uri)).exists());
      assertTrue(shadowOf(service).isForegroundStopped());
    }
  }

  @Test
  public void cancelStopsARunningDownloadAndLeavesNoFile() {
    String uri = url("/slow.mp3");
    service.startDownload(uri);
    NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    // Waits for the download notification to show slow.mp3; by then the item is DOWNLOADING.
    runUntil(() -> shadowOf(notifications).getNotification(R.id.audio_download_notification) != null
        && "slow.mp3".equals(shadowOf(shadowOf(notifications).getNotification(R.id.audio_download_notification)).getContentText()));
    assertEquals(CacheItem.Status.DOWNLOADING, service.getItem(uri).status);

    // The cancel goes out while the server still holds the rest of the body.
    service.cancelDownload(uri);
    Host.runStartedServices();
    // Released only after the cancel is handed on, so the downloader sees the flag at its next
    // read and deletes the file.
    release.countDown();
    runUntil(() -> service.getItem(uri).status == CacheItem.Status.CANCELLED);
    assertFalse(new File(service.getFilePath(uri)).exists());
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  @Test
  public void deleteRemovesTheFileAndResetsTheItem() {
    String uri = url("/song.mp3");
    String path = downloadSong(uri);
    // Deletes through an intent, as a client would.
    service.onStartCommand(new Intent(ACTION + "DELETE").putExtra(AudioCacheService.EXTRA_FROM_URI, uri), 0, 2);
    waitFor(AudioCacheService.BROADCAST_DELETED);
    assertFalse(new File(path).exists());
    assertFalse(service.isDownloaded(uri));
    assertEquals(CacheItem.Status.READY, service.getItem(uri).status);

    // a file already gone only resets the flags
    caught.clear();
    // Marks the item downloaded though its file is already gone.
    service.setItemDownloaded(uri, true);
    assertTrue(service.deleteDownload(uri));
    assertFalse(service.isDownloaded(uri));
    assertNull(last(caught, AudioCacheService.BROADCAST_DELETED));
  }

  @Test
  public void saveWritesTheIndexOnlyIfChangedWhenAskedAndReportsErrors() throws Exception {
    // Changes the index so there is something to save.
    service.setItemStatus("http://tracks/a.mp3", CacheItem.Status.QUEUED);
    Intent save = new Intent(ACTION + "SAVE_CACHE").putExtra(AudioCacheService.EXTRA_FILENAME, "index");
    service.onStartCommand(save, 0, 1);
    waitFor(AudioCacheService.BROADCAST_SAVED);
    assertTrue(AudioCacheMap.read(app, "index", 10).contains("http://tracks/a.mp3"));

    // Nothing has changed since the last save, so no service is started.
    service.onStartCommand(save.putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true), 0, 2);
    assertNull(shadowOf(app).peekNextStartedService());

    // a folder stands where the file would go
    app.getFileStreamPath("locked").mkdirs();
    service.onStartCommand(new Intent(ACTION + "SAVE_CACHE").putExtra(AudioCacheService.EXTRA_FILENAME, "locked"), 0, 3);
    // Writing over the folder fails, and the service broadcasts ERROR.
    waitFor(AudioCacheService.BROADCAST_ERROR);
  }

  @Test
  public void selectLoadsTheIndexAndAMissingIndexIsAnError() throws Exception {
    AudioCacheMap stored = new AudioCacheMap(10, null);
    stored.setDownloaded("http://tracks/a.mp3", true);
    // Written before selection so selectCache has a file to load.
    stored.write(app, "stored");
    // an item set before any file was selected is kept through the first selection
    service.setItemStatus("http://tracks/b.mp3", CacheItem.Status.READY);
    service.selectCache("stored");
    waitFor(AudioCacheService.BROADCAST_LOADED);
    assertTrue(service.isDownloaded("http://tracks/a.mp3"));
    assertTrue(service.containsItem("http://tracks/b.mp3"));

    // An index file that was never written.
    service.onStartCommand(new Intent(ACTION + "LOAD_CACHE").putExtra(AudioCacheService.EXTRA_FILENAME, "missing"), 0, 1);
    waitFor(AudioCacheService.BROADCAST_ERROR);
  }

  @Test
  public void mergeTakesInAnotherIndexThenDeletesAndNeverAsksForItAgain() throws Exception {
    AudioCacheMap other = new AudioCacheMap(10, null);
    other.setDownloaded("http://tracks/b.mp3", true);
    other.write(app, "other");
    service.selectCache("current");
    service.setItemStatus("http://tracks/a.mp3", CacheItem.Status.READY);
    // Waits until no started service is left pending.
    runUntil(() -> shadowOf(app).peekNextStartedService() == null);

    service.mergeCache("other");
    waitFor(AudioCacheService.BROADCAST_LOADED);
    // The merge keeps the current items and adds the other index's.
    assertTrue(service.containsItem("http://tracks/a.mp3"));
    assertTrue(service.isDownloaded("http://tracks/b.mp3"));
    // The merged file is deleted, and that is recorded in the service's preferences as
    // notfound_other.
    runUntil(() -> !app.getFileStreamPath("other").exists());
    assertTrue(app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_other", false));

    // With that flag set, a second merge starts no service.
    service.mergeCache("other");
    assertNull(shadowOf(app).peekNextStartedService());
  }

  @Test
  public void downloadForAnotherIndexIsRecordedThereAndAutoplays() throws Exception {
    service.selectCache("first");
    // first has no index file yet, so selecting it ends in ERROR.
    runUntil(() -> last(caught, AudioCacheService.BROADCAST_ERROR) != null);
    String uri = url("/song.mp3");
    PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
    service.download(uri, false, true, autoplay);
    // Switches index before the download ends; the result must still go to first.
    service.selectCache("second");

    waitFor(AudioCacheService.BROADCAST_DOWNLOADED);
    // The current index, second, doesn't get the item.
    assertFalse(service.containsItem(uri));
    assertTrue(AudioCacheService.getCacheMap("first").isDownloaded(uri));
    assertTrue(AudioCacheMap.read(app, "first", 10).isDownloaded(uri));
    // The autoplay PendingIntent fired when the download finished.
    assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());
  }

  @Test
  @SuppressWarnings("unchecked")
  public void boundClientReadsAndChangesItemsAndEveryStatusIsBroadcast() {
    // Binds as an in-process client and takes the service from the LocalBinder.
    AudioCacheService bound = ((LocalBinder<AudioCacheService>) service.onBind(new Intent())).getService();
    // Value and status are set in one call and broadcast as a status change.
    bound.setItemValueAndStatus("http://tracks/a.mp3", 7, CacheItem.Status.QUEUED);
    runUntil(() -> last(caught, AudioCacheService.BROADCAST_STATUS_CHANGE) != null);
    Intent change = last(caught, AudioCacheService.BROADCAST_STATUS_CHANGE);
    assertEquals("QUEUED", change.getStringExtra(AudioCacheService.EXTRA_STATUS));
    assertEquals("http://tracks/a.mp3", change.getStringExtra(AudioCacheService.EXTRA_FILE));
    assertTrue(bound.containsItem("http://tracks/a.mp3"));
    assertEquals(7, bound.getItem("http://tracks/a.mp3").value);
    assertFalse(bound.isDownloaded("http://tracks/a.mp3"));
    // Not downloaded, so there is no file path yet.
    assertEquals("", bound.getFilePath("http://tracks/a.mp3"));
  }

  @Test
  public void pastTheSizeLimitTheOldestItemIsDroppedWithItsFile() throws Exception {
    String first = url("/song.mp3");
    // The query string makes a second URI for the same file on the server.
    String second = url("/song.mp3?again");
    String firstPath = downloadSong(first);
    String secondPath = downloadSong(second);
    // song.mp3 is taken, so the second download gets song-1.mp3.
    assertEquals("song-1.mp3", new File(secondPath).getName());
    // a file that can't be deleted: a folder with a file in it
    new File(secondPath).delete();
    new File(secondPath, "inside").mkdirs();

    caught.clear();
    // first and second plus indices 2 to maxCacheSize-1 make exactly maxCacheSize items, so
    // nothing is dropped yet.
    for (int i = 2; i < AudioCacheService.maxCacheSize(); i++) service.setItemStatus("http://tracks/" + i, CacheItem.Status.READY);
    assertTrue(service.containsItem(first));
    // One past the limit: first, the oldest, goes with its file.
    service.setItemStatus("http://tracks/new", CacheItem.Status.READY);
    waitFor(AudioCacheService.BROADCAST_DELETED);
    assertFalse(service.containsItem(first));
    assertFalse(new File(firstPath).exists());

    // Drops second next, whose path is now a folder that can't be deleted, so the ERROR names it.
    service.setItemStatus("http://tracks/newer", CacheItem.Status.READY);
    waitFor(AudioCacheService.BROADCAST_ERROR);
    assertEquals("Unable to delete " + secondPath,
        last(caught, AudioCacheService.BROADCAST_ERROR).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
  }
}
