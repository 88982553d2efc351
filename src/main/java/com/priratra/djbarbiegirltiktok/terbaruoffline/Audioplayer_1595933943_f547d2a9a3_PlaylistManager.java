/*
 * Runs as an IntentService that loads a playlist from a file, expands it with tracks taken from
 * string-array resources, and saves it back, reporting each outcome through local broadcasts.
 * onHandleIntent handles one intent at a time on the service's worker thread. A cancel intent is
 * caught earlier in onStartCommand on the main thread, where it flags the in-flight PlaylistFile
 * or PlaylistBuilder. Each step is recorded as a PlaylistStatus in private SharedPreferences,
 * which other components read through the static getters. The loaded or expanded playlist lives in
 * a static field that expand and save both read, so a load or setCurrentPlaylist must come first.
 */
package com.priratra.djbarbiegirltiktok.terbaruoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1595933943_f547d2a9a3_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives each service instance. broadcastLoaded and setCurrentPlaylist write
     * it, and the expand and save actions read it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy, on the
     * main thread, read it to cancel the work in progress.
     */
    private volatile Playlist.PlaylistFile playlistFile = null;
    /**
     * Set for each expand request, so a later load's cancellation check in onHandleIntent also
     * sees the builder left from an earlier expand on this instance.
     */
    private volatile Playlist.PlaylistBuilder playlistBuilder = null;
    private LocalBroadcastManager broadcastManager = null;

    /**
     * In-memory copy of the last value passed to setStatus. broadcastError and the not-loaded
     * broadcast send its name, so the status must be set before those broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Once true it stays true for the rest of this instance's life, so every later load or expand
     * on it reports as cancelled.
     */
    private volatile boolean cancelled = false;

    // Playlist manager actions
    private static final String ACTION_LOAD = "com.priratra.djbarbiegirltiktok.terbaruoffline.Audioplayer_1595933943_f547d2a9a3.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.priratra.djbarbiegirltiktok.terbaruoffline.Audioplayer_1595933943_f547d2a9a3.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.priratra.djbarbiegirltiktok.terbaruoffline.Audioplayer_1595933943_f547d2a9a3.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.priratra.djbarbiegirltiktok.terbaruoffline.Audioplayer_1595933943_f547d2a9a3.PlaylistManager.action.CANCEL";

    // Playlist manager action extras
    static final String EXTRA_FILENAME = "com.priratra.djbarbiegirltiktok.terbaruoffline.PlaylistManager.extra.FILENAME";
    static final String EXTRA_TITLES_RES_ID = "com.priratra.djbarbiegirltiktok.terbaruoffline.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.priratra.djbarbiegirltiktok.terbaruoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.priratra.djbarbiegirltiktok.terbaruoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_FILES_RES_ID = "com.priratra.djbarbiegirltiktok.terbaruoffline.PlaylistManager.extra.FILES_RES_ID";
    /**
     * Zero or a negative value turns off the age check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.priratra.djbarbiegirltiktok.terbaruoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.priratra.djbarbiegirltiktok.terbaruoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Preferences key of the stored status
    private static final String STATUS_KEY = "STATUS";

    // Playlist manager broadcast actions
    public static final String BROADCAST_PLAYLIST_LOADED = "com.priratra.djbarbiegirltiktok.terbaruoffline.Audioplayer_1595933943_f547d2a9a3.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.priratra.djbarbiegirltiktok.terbaruoffline.Audioplayer_1595933943_f547d2a9a3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.priratra.djbarbiegirltiktok.terbaruoffline.Audioplayer_1595933943_f547d2a9a3.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.priratra.djbarbiegirltiktok.terbaruoffline.Audioplayer_1595933943_f547d2a9a3.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.priratra.djbarbiegirltiktok.terbaruoffline.Audioplayer_1595933943_f547d2a9a3.PlaylistManager.broadcast.ERROR";

    // Playlist manager broadcast extra tags
    public static final String EXTRA_PLAYLIST_ID = "com.priratra.djbarbiegirltiktok.terbaruoffline.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.priratra.djbarbiegirltiktok.terbaruoffline.PlaylistManager.extra.STATUS";

    /**
     * Uses a max age of 0, so loadPlaylist accepts the file however old it is. A load intent built
     * without this extra falls back to one day in onHandleIntent.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1595933943_f547d2a9a3_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return loadIntent;
    }

    public Audioplayer_1595933943_f547d2a9a3_PlaylistManager() {
        super("Audioplayer_1595933943_f547d2a9a3_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancellation is caught here because onHandleIntent runs queued intents in order, so a
        // cancel handled only there would run after the very work it should stop.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if(playlistFile != null) {
                playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }

            if(playlistBuilder != null) {
                playlistBuilder.cancel();
            }

            stopSelf();
        }

        // The superclass queues every intent for onHandleIntent, cancel intents included, and that
        // method does nothing with them.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // One day, used when the intent lacks the extra. buildLoadIntent always supplies 0
                // instead.
                final long assetFileMaxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if ((filename != null) && !"".equals(filename)) {
                    // Load the playlist
                    final Playlist playlist = loadPlaylist(filename, assetFileMaxAgeMillisecs);

                    // Cancellation is tested before the result, so a cancelled load reports
                    // CANCELLED_LOADING even if loadPlaylist returned a playlist.
                    if(cancelled || ((playlistFile != null) && playlistFile.isCancelled()) || ((playlistBuilder != null) && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if(playlist != null) {
                        broadcastLoaded(filename, playlist);
                    }
                    else {
                        // Carries the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                        // It stays LOADING when the file reports failure without throwing.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    // Reached for a missing or empty filename, before any file access.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Reads the static field once so the whole expansion works from one playlist even
                // if setCurrentPlaylist is called meanwhile.
                final Playlist playlist = currentPlaylist;

                if (playlist != null) {
                    final String oldId = playlist.id;

                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off saving. A null filename passes this test, and
                    // savePlaylist then ends in ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Expand the playlist
                    Playlist expandedPlaylist = null;

                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if(playlist != null) {
                        final Resources resources = getResources();

                        if(resources != null) {
                            // Kept in the field so onStartCommand or onDestroy can cancel it while
                            // addTracks is running. The builder gets only the id and name, and the
                            // metadata is copied below.
                            playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);

                            if (playlistBuilder != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                final Playlist.PlaylistBuilder builder = playlistBuilder;
                                builder.author = playlist.author;
                                builder.category = playlist.category;
                                builder.description = playlist.description;
                                builder.artwork = playlist.artwork;

                                expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked after build, because a cancel from the main thread may arrive while
                    // tracks are being added.
                    if((playlistBuilder != null) && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldId);
                    }
                    else if(expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService hears of the new playlist before broadcastExpanded replaces
                        // currentPlaylist and notifies receivers.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        broadcastExpanded(expandedPlaylist);

                        // Saves the expanded playlist directly. By now it is also the current
                        // playlist.
                        if(saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldId);
                    }
                }
                else {
                    // Reached when no playlist has been loaded or set yet.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // A null current playlist or filename is turned into ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand()
            }
        }
    }

    /**
     * Only a successful save returns early. Every other path, invalid arguments or an IOException,
     * falls through to ERROR_SAVING and an error broadcast that carries the filename, which may be
     * null. SAVING is set again here because the expand path calls this without going through
     * ACTION_SAVE.
     */
    private void savePlaylist(@Nullable Playlist playlist, @Nullable String filename) {
        if((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Stored in the shared field so onDestroy can see it. While the status is SAVING,
            // onDestroy leaves it untouched.
            playlistFile = new Playlist.PlaylistFile(playlist);

            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);

                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastLoaded(@Nullable String filename, @Nullable Playlist playlist) {
        if(playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // The static playlist is replaced before the broadcast is sent, so receivers calling
            // getCurrentPlaylist get this playlist.
            currentPlaylist = playlist;

            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastExpanded(@Nullable Playlist playlist) {
        if(playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            setCurrentPlaylist(playlist);

            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastSaved(@NonNull String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the current status field, so callers must call setStatus first. The filename and
     * playlist id are added only when they are not null.
     */
    private void broadcastError(@Nullable String filename, @Nullable String currentPlaylistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if(filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if(currentPlaylistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns a playlist only when the file loads without being cancelled or failing and its age
     * passes the max-age test. In every other case it returns null with a status that explains
     * why.
     */
    @Nullable
    @SuppressWarnings("all")
    private Playlist loadPlaylist(@NonNull String filename, long maxAgeMillisecs) {
        Playlist result = null;
        playlistFile = new Playlist.PlaylistFile();

        if(playlistFile != null) {
            try {
                // Taken before load, so time spent reading the file does not count toward its age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);

                if (!(playlistFile.isCancelled() || playlistFile.hasFailed())) {
                    long fileAgeMillisecs = now - playlistFile.timestamp;

                    // Example: with a one-day limit of 86,400,000 ms and a timestamp two hours
                    // old, the age is 7,200,000 ms, which is within the limit, so the result is
                    // FRESH. A timestamp in the future gives a negative age, which counts as STALE
                    // unless the limit is 0 or less.
                    if ((maxAgeMillisecs <= 0) || ((fileAgeMillisecs >= 0) && (fileAgeMillisecs <= maxAgeMillisecs))) {
                        result = playlistFile.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Runs on the worker thread, before onHandleIntent sends the loaded
                        // broadcast.
                        AudioService.onPlaylistLoaded(result);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException because it is a subclass. A catch placed after it
                // would be unreachable.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Updates both the field and the stored preference. Static callers such as isExpanding see
     * only the stored one.
     */
    private void setStatus(@NonNull PlaylistStatus value) {
        status = value;
        putStatus(STATUS_KEY, value);
    }

    /**
     * Matches the shared start of the ACTION_ and BROADCAST_ strings above. The EXTRA_ strings use
     * a shorter prefix.
     */
    public static String getPrefix() {
        return "com.priratra.djbarbiegirltiktok.terbaruoffline.Audioplayer_1595933943_f547d2a9a3.PlaylistManager.";
    }

    @NonNull
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // The preferences file name must match the one in putStatus, or this always returns
        // UNKNOWN.
        SharedPreferences preferences = contextWrapper.getSharedPreferences("com.priratra.djbarbiegirltiktok.terbaruoffline.Audioplayer_1595933943_f547d2a9a3.PlaylistManager", Context.MODE_PRIVATE);

        if((preferences != null) && preferences.contains(STATUS_KEY)) {
            // valueOf throws IllegalArgumentException if the stored name is no longer a
            // PlaylistStatus constant, so renaming a constant breaks values already stored.
            result = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    private void putStatus(String key, PlaylistStatus data) {
        SharedPreferences settings = getSharedPreferences("com.priratra.djbarbiegirltiktok.terbaruoffline.Audioplayer_1595933943_f547d2a9a3.PlaylistManager", Context.MODE_PRIVATE);

        if(settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString(key, data.name());
                // commit writes synchronously, so a static getStatus call made right after
                // setStatus sees the new value.
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(@Nullable Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onDestroy() {
        // Pending or running loads are marked cancelled. A file being saved is left alone while
        // the status is SAVING.
        if((status != PlaylistStatus.SAVING) && (playlistFile != null)) {
            if (playlistFile.isPending() ||
                    playlistFile.isRunning()) {
                playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
        }

        if((playlistBuilder != null)) {
            if (playlistBuilder.isRunning() ||
                    playlistBuilder.isPending()) {
                playlistBuilder.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Reads the stored status rather than the live field, so the answer can come from a service
     * instance that has already been destroyed.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus current = getStatus(contextWrapper);
        return (current == PlaylistStatus.LOADING) ||
                (current == PlaylistStatus.EXPANDING);
    }

    /**
     * Counts EXPANDING as well as SAVING, because an expand may save right after it finishes.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus current = getStatus(contextWrapper);
        return (current == PlaylistStatus.SAVING) ||
                (current == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }
}
