/*
 * Loads, expands and saves playlists on the IntentService worker thread, records each stage as a
 * status in shared preferences, and reports results through local broadcasts. Callers start it
 * with LOAD, EXPAND, SAVE or CANCEL intents. LOAD fills a static playlist field that EXPAND reads
 * as input and replaces with its result, and that SAVE writes out. CANCEL is handled in
 * onStartCommand on the main thread: it sets volatile flags and cancels the current loader or
 * expander, and onHandleIntent checks them after each long step. Other components read the
 * persisted status through getStatus and the is… helpers.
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

public class Audioplayer_1595939205_68efd15df9_PlaylistManager extends IntentService {
	private static final String PACKAGE_NAME = "com.priratra.djbarbiegirltiktok.terbaruoffline.Audioplayer_1595939205_68efd15df9";
	private static final String BROADCAST_PACKAGE_NAMESPACE = PACKAGE_NAME + ".PlaylistManager.broadcast.";
	private static final String PACKAGE_PREFIX = PACKAGE_NAME + ".PlaylistManager.";
	private static final String PREFS_NAME = PACKAGE_NAME + ".PlaylistManager";
	/**
	 * Unlike the action and broadcast names, extra keys are built from the package path alone,
	 * without the class segment.
	 */
	private static final String EXTRA_PREFIX = "com.priratra.djbarbiegirltiktok.terbaruoffline.PlaylistManager.extra."; //$NON-NLS-1$
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PACKAGE_NAMESPACE + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PACKAGE_NAMESPACE + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PACKAGE_NAMESPACE + "PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PACKAGE_NAMESPACE + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = BROADCAST_PACKAGE_NAMESPACE + "ERROR";
	private static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "PLAYLIST_ID";

	private static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD"; //$NON-NLS-1$

	private static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE"; //$NON-NLS-1$
	static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND"; //$NON-NLS-1$
	private static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL"; //$NON-NLS-1$

	static final String FILENAME_EXTRA = EXTRA_PREFIX + "FILENAME"; //$NON-NLS-1$
	private static final String MAX_AGE_MILLISECS_EXTRA = EXTRA_PREFIX + "MAX_AGE_MILLISECS"; //$NON-NLS-1$
	static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING"; //$NON-NLS-1$
	static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + "FILES_RES_ID"; //$NON-NLS-1$
	static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "TITLES_RES_ID"; //$NON-NLS-1$
	static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID"; //$NON-NLS-1$
	static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "TRACK_TYPES_RES_ID"; //$NON-NLS-1$
	private static final String STATUS_EXTRA = EXTRA_PREFIX + "STATUS"; //$NON-NLS-1$

	private static final String STATUS_PREF_KEY = "STATUS"; //$NON-NLS-1$

	/**
	 * Shared by every instance and by callers through the static accessors; replaced only by a
	 * successful load, an expansion or setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Read by broadcastError and the NOT_LOADED broadcast to tell receivers which stage ended;
	 * setStatus keeps the persisted copy in step.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel these while
	 * the worker thread is using them.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;

	public Audioplayer_1595939205_68efd15df9_PlaylistManager() {
		super("Audioplayer_1595939205_68efd15df9_PlaylistManager");
	}

	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Audioplayer_1595939205_68efd15df9_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	/**
	 * The filename is required: onHandleIntent answers a null or empty name with ERROR_LOADING.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1595939205_68efd15df9_PlaylistManager.class);
		loadIntent.putExtra(FILENAME_EXTRA, filename);
		loadIntent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);	// this special value guarantees the play list won't be considered stale
		return loadIntent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set here because onCreate runs before any intent reaches onHandleIntent, which sends
		// every broadcast through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Queued intents run one at a time, so a CANCEL that only reached onHandleIntent would
		// wait behind the work it is meant to stop; handling it here interrupts that work at once.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}

			stopSelf();
		}

		// The CANCEL intent is still queued, and its onHandleIntent branch does nothing.
		return(super.onStartCommand(intent, flags, startId));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (null == intent) {
			return;
		}

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(FILENAME_EXTRA);
			// Without the extra, a file older than one day (DateUtils.DAY_IN_MILLIS) counts as
			// stale.
			final long maxAgeMilliSeconds = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, DateUtils.DAY_IN_MILLIS);

			if ((filename == null) || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			// loadPlaylist sets the status itself and returns null unless the file loaded and was
			// fresh.
			final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliSeconds);

			// A playlist that loaded but was cancelled meanwhile is dropped rather than published.
			if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (loadedPlaylist != null) {
				if (loadedPlaylist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					Audioplayer_1595939205_68efd15df9_PlaylistManager.loadedPlaylist = loadedPlaylist;
					broadcastIntent.putExtra(FILENAME_EXTRA, filename);
					broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, loadedPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else {
				// The status extra lets receivers tell, for example, STALE from NOT_FOUND.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(STATUS_EXTRA, status.name());
				broadcastIntent.putExtra(FILENAME_EXTRA, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// Expansion needs a playlist from an earlier LOAD or from setLoadedPlaylist; without
			// one the error broadcast carries neither filename nor id.
			final Playlist playlist = loadedPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			String playlistId = playlist.id;
			// All four array resource ids must be passed; a missing extra leaves 0, which
			// getStringArray cannot resolve.
			final int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
			final int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
			final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
			final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
			final String saveToFilename = intent.getStringExtra(FILENAME_EXTRA);
			// Saving needs the flag and a non-empty filename. With the flag set and no filename,
			// the save runs and ends in ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(saveToFilename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false); //$NON-NLS-1$
			Playlist expandedPlaylist = null;

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else {
				Resources resources = getResources();
				if (resources != null) {
					// Stored in the field before adding tracks so a CANCEL arriving during
					// addTracks or build can reach it.
					expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
					if (expander != null) {
						final String[] files = resources.getStringArray(filesResId);
						final String[] titles = resources.getStringArray(titlesResId);
						final String[] descriptions = resources.getStringArray(descriptionsResId);
						final String[] trackTypes = resources.getStringArray(trackTypesResId);

						// the expander takes over the playlist's defaults before building the expanded playlist
						expander.author = playlist.author;
						expander.genre = playlist.genre;
						expander.album = playlist.album;
						expander.artwork = playlist.artwork;
						expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			// Checked after building, since a cancel can land while the tracks are being added.
			if ((expander != null) && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			// AudioService is told before the broadcast. The shared field then holds the expanded
			// playlist, so a later SAVE writes that one.
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expandedPlaylist);

				if (expandedPlaylist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					Audioplayer_1595939205_68efd15df9_PlaylistManager.loadedPlaylist = expandedPlaylist;
					broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}

				// Runs on this same worker thread after the broadcast, moving the status on to
				// SAVING and then SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, saveToFilename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// With no shared playlist or no filename, savePlaylist reports ERROR_SAVING.
			savePlaylist(loadedPlaylist, intent.getStringExtra(FILENAME_EXTRA));
		} else if (ACTION_CANCEL.equals(action)) {
			// for this case we're taking care of code in onStartCommand prior to calling this
			// method
		}
	}

	/**
	 * Updates the field and commits the preference, so getStatus in other components sees each
	 * stage as soon as it is set.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_PREF_KEY, status);
	}

	/**
	 * Returns a playlist only when the file loaded, was not cancelled or failed, and is fresh.
	 * Example: with a one-day limit (86,400,000 ms) and a timestamp two days old, age 172,800,000
	 * exceeds it, so the status is STALE and null is returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSeconds) {
		loader = (new Playlist.PlaylistFile());
		if (loader == null) {
			return(null);
		}

		Playlist loadedPlaylist = null;

		// a maxAgeMilliSeconds of 0 or less disables the staleness check

		try {
			// Taken before load, so the time spent loading does not add to the measured age.
			long curTimeMillis = System.currentTimeMillis();
			loader.load(this, filename);

			// Here the status is left as LOADING; the caller's cancel check or the NOT_LOADED
			// broadcast reports the outcome.
			if (loader.isCancelled() || loader.hasFailed()) {
				loadedPlaylist = null;
			} else {
				long lastTimeMillis = loader.timestamp;
				long ageMillis = curTimeMillis - lastTimeMillis;

				if ((maxAgeMilliSeconds > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMilliSeconds))) {
					// it is possible that the system time was reset at some point in the playlist's timeline
					// in which case it may be before its last modification timestamp. in such case we'll presume
					// the playlist is stale so that it's updated properly

					setStatus(PlaylistStatus.STALE);
					return(loadedPlaylist);
				}

				loadedPlaylist = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(loadedPlaylist);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return(loadedPlaylist);
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all fall through to
	 * ERROR_SAVING; only success returns early, after the SAVED broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// The saving PlaylistFile replaces the loader field, which onDestroy leaves alone
			// while the status is SAVING.
			loader = new Playlist.PlaylistFile(playlist);
			if (loader == null) {
				return;
			}

			try {
				loader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(FILENAME_EXTRA, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * The status name is always sent; filename and playlist id only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(STATUS_EXTRA, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(FILENAME_EXTRA, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * commit writes synchronously, which is acceptable because this runs on the worker thread.
	 */
	private void saveStatus(String statusPrefKey, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(statusPrefKey, status.name());
				prefsEditor.commit();
			}
		}
	}

	static Playlist getLoadedPlaylist() {
		return(loadedPlaylist);
	}

	public static String getPrefix() {
		return(PACKAGE_PREFIX);
	}

	/**
	 * Reads the persisted value, so it still reports the last stage after the service has stopped;
	 * UNKNOWN if nothing was ever stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper appContext) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains(STATUS_PREF_KEY))) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
		}

		return(status);
	}

	/**
	 * These helpers work from any context without binding to the service, since they compare only
	 * the persisted status.
	 */
	static boolean isExpanding(ContextWrapper appContext) {
		return(getStatus(appContext) == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper appContext) {
		PlaylistStatus status = getStatus(appContext);
		return((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isLoadingOrExpanding(ContextWrapper appContext) {
		PlaylistStatus status = getStatus(appContext);
		return((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onDestroy() {
		// a running save is left to finish
		if (status != PlaylistStatus.SAVING) {
			// The loader is cancelled only while running or pending. The expander below is
			// cancelled whatever the status.
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				}
			}
		}

		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}
}
