/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports the
 * outcomes through local broadcasts. A load request reads a playlist file, checks its age and, on
 * success, publishes it as the static current playlist. An expand request rebuilds that current
 * playlist with tracks from four string-array resources, replaces it and may save it. A save
 * request writes the current playlist to a named file. Statuses are kept in a field and written to
 * SharedPreferences for the static query helpers, while cancel requests are handled in
 * onStartCommand by marking the in-flight file or builder as cancelled.
 */
package com.priratra.djbarbiegirltiktok.terbaruoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1595933520_27ee214a2a_PlaylistManager extends IntentService {

    /**
     * File object of the latest load or save. It is volatile because the worker thread sets it
     * while onStartCommand and onDestroy read it on the main thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * Builder of the latest expand, kept in a field so a cancel request or onDestroy can cancel it
     * while it is building.
     */
    private volatile Playlist.PlaylistBuilder playlistBuilder;

    /**
     * Status of the current action on the playlist
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a cancel request and never cleared, so any later load or expand handled by this
     * same instance also ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Sends the local broadcasts about playlist events
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Current loaded playlist
     */
    private static Playlist currentPlaylist;

    /**
     * A max age of 0 makes loadPlaylist accept the file whatever its timestamp. Without the extra,
     * onHandleIntent would fall back to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1595933520_27ee214a2a_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);

        return intent;
    }

    private static final String EXTRA_FILENAME = "com.priratra.djbarbiegirltiktok.terbaruoffline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE = "com.priratra.djbarbiegirltiktok.terbaruoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.priratra.djbarbiegirltiktok.terbaruoffline.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.priratra.djbarbiegirltiktok.terbaruoffline.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.priratra.djbarbiegirltiktok.terbaruoffline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.priratra.djbarbiegirltiktok.terbaruoffline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.priratra.djbarbiegirltiktok.terbaruoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.priratra.djbarbiegirltiktok.terbaruoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.priratra.djbarbiegirltiktok.terbaruoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String ACTION_LOAD = "com.priratra.djbarbiegirltiktok.terbaruoffline.Audioplayer_1595933520_27ee214a2a.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.priratra.djbarbiegirltiktok.terbaruoffline.Audioplayer_1595933520_27ee214a2a.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.priratra.djbarbiegirltiktok.terbaruoffline.Audioplayer_1595933520_27ee214a2a.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.priratra.djbarbiegirltiktok.terbaruoffline.Audioplayer_1595933520_27ee214a2a.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.priratra.djbarbiegirltiktok.terbaruoffline.Audioplayer_1595933520_27ee214a2a.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.priratra.djbarbiegirltiktok.terbaruoffline.Audioplayer_1595933520_27ee214a2a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.priratra.djbarbiegirltiktok.terbaruoffline.Audioplayer_1595933520_27ee214a2a.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.priratra.djbarbiegirltiktok.terbaruoffline.Audioplayer_1595933520_27ee214a2a.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.priratra.djbarbiegirltiktok.terbaruoffline.Audioplayer_1595933520_27ee214a2a.PlaylistManager.broadcast.ERROR";

    private static final String PREFS_NAME = "com.priratra.djbarbiegirltiktok.terbaruoffline.Audioplayer_1595933520_27ee214a2a.PlaylistManager";
    /**
     * Equal to PREFS_NAME plus a trailing dot, and returned by getPrefsName.
     */
    private static final String BROADCAST_PREFS = "com.priratra.djbarbiegirltiktok.terbaruoffline.Audioplayer_1595933520_27ee214a2a.PlaylistManager.";
    /**
     * The single preference key under which the name of the last status is stored.
     */
    private static final String STATUS = "STATUS";

    public Audioplayer_1595933520_27ee214a2a_PlaylistManager() {
        // The name is given to the worker thread that runs onHandleIntent.
        super("Audioplayer_1595933520_27ee214a2a_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // All broadcast helpers use this manager, so they depend on onCreate having run first.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. Otherwise, a pending or running file operation is
        // marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null) {
                if (playlistFile.isPending() || playlistFile.isRunning())
                    playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
        }

        // The builder is cancelled whatever the status is.
        if (playlistBuilder != null) {
            if (playlistBuilder.isPending() || playlistBuilder.isRunning())
                playlistBuilder.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // request can stop work that onHandleIntent is already doing for an earlier intent.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistFile != null)
                    playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                if (playlistBuilder != null)
                    playlistBuilder.cancel();
                stopSelf();
            }
        }

        // The superclass queues the intent for onHandleIntent, which also receives cancel intents
        // but does nothing with them.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding reports true for as long as
                // the file is being read.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to 24 hours
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);

                // A missing or empty name fails at once with ERROR_LOADING, and the broadcast then
                // carries no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }

                // On failure loadPlaylist leaves a status that says why (STALE, NOT_FOUND or
                // ERROR_LOADING). A failed file that set no status leaves LOADING in place.
                final Playlist playlist = loadPlaylist(filename, maxAge);

                // This runs after loading because a cancel request can arrive during the read. It
                // overrides even a successful result, and currentPlaylist keeps its previous
                // value.
                if (cancelled
                        || (playlistFile != null && playlistFile.isCancelled())
                        || (playlistBuilder != null && playlistBuilder.isCancelled())
                ) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }

                if (playlist == null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status is the reason recorded by loadPlaylist, for example STALE for a
                    // file older than the max age.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    // echo the requested filename back
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }

                if (playlist != null) {
                    // notify anyone who is listening that we have loaded the playlist
                    // and send along its id
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The playlist is published before the broadcast, so receivers that call
                    // getCurrentPlaylist see the new one. The status stays FRESH.
                    currentPlaylist = playlist;
                    // echo the requested filename back
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                return;
            }
            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expanding needs a playlist from an earlier load or setCurrentPlaylist, and it
                // keeps that playlist's id, name and metadata.
                final Playlist original = currentPlaylist;
                if (original == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }

                final String playlistId = original.id;
                // Each of the four ids defaults to 0 and is passed to getStringArray. That method
                // throws NotFoundException for an id that names no resource, so callers must
                // supply all four.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this check, but savePlaylist then rejects it with
                // ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist playlist;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, original.id);
                    return;
                } else {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // The new builder is stored in the field before it builds, so that
                        // cancellation can reach it. It starts from the original id and name,
                        // copies the metadata, and takes its tracks only from the resource arrays.
                        playlistBuilder = new Playlist.PlaylistBuilder(original.id, original.name);
                        if (playlistBuilder != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);

                            final Playlist.PlaylistBuilder builder = playlistBuilder;
                            builder.description = original.description;
                            builder.artwork = original.artwork;
                            builder.author = original.author;
                            builder.category = original.category;
                            playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                }

                // This check uses only the builder's own state, which a cancel request or
                // onDestroy sets during the build.
                if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before currentPlaylist is replaced and before the
                    // broadcast goes out.
                    AudioService.onPlaylistExpanded(playlist);

                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);

                    // The save runs on the same worker thread after the broadcast, and it
                    // overwrites EXPANDED with SAVING and then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                }
                return;
            }
            if (ACTION_SAVE.equals(action)) {
                // SAVING is set before the work starts, so an onDestroy in the meantime does not
                // cancel the file being written.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(
                        currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME)
                );
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Loads a playlist from an existing playlist file.
     *
     * @param playlistFilename   name of the playlist file
     * @param maxAgeMilliseconds Maximum age in milliseconds; 0 or less accepts any age
     */
    private Playlist loadPlaylist(final String playlistFilename, final long maxAgeMilliseconds) {
        Playlist playlist = null;
        // The new file object replaces the field before loading, so a cancel request can mark this
        // load as cancelled.
        playlistFile = new Playlist.PlaylistFile();

        if (playlistFile == null)
            return playlist;

        try {
            // The time is taken before the read, so the age is measured to when the request
            // started.
            long now = System.currentTimeMillis();

            playlistFile.load(this, playlistFilename);

            // stopped or failed: nothing to read
            if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                return playlist;
            }

            // Example: timestamp 25 h ago gives elapsed = 90000000 ms, which exceeds 86400000, so
            // the file is STALE.
            long elapsed = now - playlistFile.timestamp;

            // A negative elapsed, meaning timestamp lies after now, is also treated as stale. A max
            // age of 0 or less skips the check entirely.
            if (maxAgeMilliseconds > 0L
                    && (elapsed < 0 || elapsed > maxAgeMilliseconds)
                    ) {
                // too old so let the caller know that we're stale
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }

            playlist = playlistFile.createPlaylist(this);

            setStatus(PlaylistStatus.FRESH);

            // AudioService receives the playlist here, before the caller's cancel check, so it is
            // notified even if that check later reports the load as cancelled.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            // the file is not found, let the caller know
            setStatus(PlaylistStatus.NOT_FOUND);
            return playlist;
        } catch (IOException e) {
            // Any IOException other than a missing file ends with ERROR_LOADING.
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return playlist;
        }

        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist (for example, a save before any load) or a null or empty filename ends
        // with ERROR_SAVING and an error broadcast.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
            return;
        }

        // SAVING is set before the new file object is published, so onDestroy, which reads the
        // status first, leaves this write alone.
        setStatus(PlaylistStatus.SAVING);

        playlistFile = new Playlist.PlaylistFile(playlist);
        if (playlistFile == null)
            return;

        try {
            playlistFile.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            sendSavedBroadcast(filename);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }

        // This is reached when save threw an IOException, and it reports ERROR_SAVING with the
        // filename echoed.
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    /**
     * Store the status of last action on this playlist.
     * Persisted via SharedPreferences
     *
     * @param status the status
     */
    private void setStatus(PlaylistStatus status) {
        // The field feeds the status extra of the broadcasts, while the persisted copy is what the
        // static helpers read from other components.
        this.status = status;
        saveStatus(STATUS, status);
    }

    private void sendSavedBroadcast(final String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // echo the requested filename back
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void saveStatus(final String prefKey, final PlaylistStatus status) {
        final SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editSettings = settings.edit();
            if (editSettings != null) {
                editSettings.putString(prefKey, status.name());
                // commit writes synchronously, so the stored status is up to date before any
                // broadcast that follows.
                editSettings.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status was ever stored. valueOf throws IllegalArgumentException if
     * the stored name matches no constant.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (settings != null && settings.contains(STATUS)
                )
            status = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts here as well, because an expand can end in a save when SAVE_AFTER_EXPANDING
     * is set.
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The status extra is a snapshot of the field at send time. The filename and playlist id are
     * added only when non-null, so receivers must allow for either one being absent.
     */
    private void sendErrorBroadcast(final String filename, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Because the field is static, the playlist outlives a single service instance within the
     * process.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other code supply the playlist that a later expand or save will use without loading a
     * file first.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * @return the preferences name followed by a dot
     */
    public static String getPrefsName() {
        return BROADCAST_PREFS;
    }

}
