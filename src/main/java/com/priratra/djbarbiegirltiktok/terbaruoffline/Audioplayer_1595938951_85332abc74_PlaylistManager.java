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

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread.
 */
public class Audioplayer_1595938951_85332abc74_PlaylistManager extends IntentService {
	// object used for working with files that store playlist settings
	private volatile Playlist.PlaylistFile playlistFile;
	// only one playlist can be loaded at a time
	private static Playlist loadedPlaylist;
	// object used to expand a playlist
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	// status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// cancelled
	private volatile boolean cancelled;
	// sends local broadcasts
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Asynchronously loads playlist settings.
	 */
	private static final String ACTION_LOAD = "com.priratra.djbarbiegirltiktok.terbaruoffline.Audioplayer_1595938951_85332abc74.PlaylistManager.action.LOAD";
	/**
	 * Asynchronously expands a playlist.
	 */
	static final String ACTION_EXPAND = "com.priratra.djbarbiegirltiktok.terbaruoffline.Audioplayer_1595938951_85332abc74.PlaylistManager.action.EXPAND";
	/**
	 * Saves a playlist to a file.
	 */
	private static final String ACTION_SAVE = "com.priratra.djbarbiegirltiktok.terbaruoffline.Audioplayer_1595938951_85332abc74.PlaylistManager.action.SAVE";
	/**
	 * Cancels the current expanding or loading operation.
	 */
	private static final String ACTION_CANCEL = "com.priratra.djbarbiegirltiktok.terbaruoffline.Audioplayer_1595938951_85332abc74.PlaylistManager.action.CANCEL";
	// a playlist has been loaded
	static final String BROADCAST_PLAYLIST_LOADED = "com.priratra.djbarbiegirltiktok.terbaruoffline.Audioplayer_1595938951_85332abc74.PlaylistManager.broadcast.PLAYLIST_LOADED";
	// a playlist is saved successfully
	private static final String BROADCAST_PLAYLIST_SAVED = "com.priratra.djbarbiegirltiktok.terbaruoffline.Audioplayer_1595938951_85332abc74.PlaylistManager.broadcast.PLAYLIST_SAVED";
	// playlist was not loaded, field EXTRA_STATUS will contain the reason
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.priratra.djbarbiegirltiktok.terbaruoffline.Audioplayer_1595938951_85332abc74.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	// a playlist has been expanded. field EXTRA_PLAYLIST_ID will be set.
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.priratra.djbarbiegirltiktok.terbaruoffline.Audioplayer_1595938951_85332abc74.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	// a playlist was not expanded, saved, or loaded because an error occurred
	private static final String BROADCAST_ERROR = "com.priratra.djbarbiegirltiktok.terbaruoffline.Audioplayer_1595938951_85332abc74.PlaylistManager.broadcast.ERROR";
	// id of the playlist sent with the broadcasts
	private static final String EXTRA_PLAYLIST_ID = "com.priratra.djbarbiegirltiktok.terbaruoffline.PlaylistManager.extra.PLAYLIST_ID";
	// file name of the playlist
	static final String EXTRA_FILENAME = "com.priratra.djbarbiegirltiktok.terbaruoffline.PlaylistManager.extra.FILENAME";
	// status sent with error broadcasts
	private static final String EXTRA_STATUS = "com.priratra.djbarbiegirltiktok.terbaruoffline.PlaylistManager.extra.STATUS";
	// parameters used for expanding playlist
	static final String EXTRA_FILES_RES_ID = "com.priratra.djbarbiegirltiktok.terbaruoffline.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.priratra.djbarbiegirltiktok.terbaruoffline.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.priratra.djbarbiegirltiktok.terbaruoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.priratra.djbarbiegirltiktok.terbaruoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.priratra.djbarbiegirltiktok.terbaruoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.priratra.djbarbiegirltiktok.terbaruoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String PREFIX = "com.priratra.djbarbiegirltiktok.terbaruoffline.Audioplayer_1595938951_85332abc74.PlaylistManager.";
	/**
	 * 24 h × 60 min × 60 s × 1000 ms = 86,400,000. This is the default maximum age when a load
	 * intent carries no EXTRA_MAX_AGE_MILLISECS.
	 */
	private static final long ONE_DAY_MILLISECS = DateUtils.DAY_IN_MILLIS;

	public Audioplayer_1595938951_85332abc74_PlaylistManager() {
		super("Audioplayer_1595938951_85332abc74_PlaylistManager");
	}

	/** create an "Intent" for the act of loading a playlist */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1595938951_85332abc74_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A maximum age of 0 turns off the staleness check in loadPlaylist, so a playlist loaded
		// through this intent is accepted however old its file is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private Playlist loadPlaylist(String file, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			PlaylistStatus status;
			try {
				// The time is read before the file is loaded, so time spent reading the file does
				// not count toward the playlist's age.
				long currentTime = System.currentTimeMillis();
				// load the playlist options from the file
				playlistFile.load(this, file);
				// if loading was cancelled or failed, no status is stored
				if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
					// Status is left as the caller set it (LOADING), so a failed load is reported
					// with that status.
					playlist = null;
				} else {
					// calculate how old the data is
					long age = (currentTime - playlistFile.timestamp);
					// if maximum age was set and current playlist is stale
					if (maxAgeMillisecs > 0
							&& (age < 0 || age > maxAgeMillisecs)) {
						// The playlist stays null, so the caller sends PLAYLIST_NOT_LOADED
						// carrying STALE.
						setStatus(PlaylistStatus.STALE);
					} else {
						// entry was successfully loaded, create the Playlist
						// object
						playlist = playlistFile.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before it becomes the loaded
						// playlist and before any broadcast is sent.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				// Returning here means the setStatus below runs only after an exception, so FRESH
				// and STALE are never overwritten.
				return playlist;
			} catch (FileNotFoundException e) {
				// file was not found
				status = PlaylistStatus.NOT_FOUND;
				playlist = null;
			} catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
				playlist = null;
			}
			setStatus(status);
		}
		return playlist;
	}

	// get the status of the worker IntentService
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(
				"com.priratra.djbarbiegirltiktok.terbaruoffline.Audioplayer_1595938951_85332abc74.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				playlistStatus = PlaylistStatus.valueOf(prefs
						.getString("STATUS",
								PlaylistStatus.UNKNOWN.name()));
			}
		}
		return playlistStatus;
	}

	/** get the prefix */
	public static String getPrefix() {
		return PREFIX;
	}

	// only one playlist is loaded at a time (maximum)
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Saves a playlist to a file.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		// A null playlist, or a null or empty file name, goes straight to ERROR_SAVING. The error
		// broadcast then carries the file name only when it is non-null.
		if (playlist != null) {
			if (fileName != null && !"".equals(fileName)) {
				setStatus(PlaylistStatus.SAVING);
				playlistFile = new Playlist.PlaylistFile(playlist);
				if (playlistFile != null) {
					try {
						// write playlist to file
						playlistFile.save(this, fileName);
						setStatus(PlaylistStatus.SAVED);
						broadcastPlaylistSaved(fileName);
						return;
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					return;
				}
			}
		}
		// if this block is reached, there was an error
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/** set the status of playlist manager */
	private void setStatus(PlaylistStatus s) {
		// The in-memory copy feeds EXTRA_STATUS in broadcastError. The stored copy feeds the
		// static getStatus queries.
		status = s;
		putStatus("STATUS", s);
	}

	// a playlist has been successfully saved to a file
	private void broadcastPlaylistSaved(String playlistFile) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// file name of the saved playlist
		intent.putExtra(EXTRA_FILENAME, playlistFile);
		localBroadcastManager.sendBroadcast(intent);
	}

	/** store the status of playlist manager */
	private void putStatus(String key, PlaylistStatus s) {
		SharedPreferences prefs = getSharedPreferences(
				"com.priratra.djbarbiegirltiktok.terbaruoffline.Audioplayer_1595938951_85332abc74.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// commit blocks the worker thread until the value is written, not just queued.
				editor.putString(key, s.name());
				// commit changes
				editor.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS is taken from the current status, so callers must call setStatus before this
	 * method.
	 */
	private void broadcastError(String playlistFile, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// status of playlist manager (error, cancelled, etc.)
		intent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFile != null) {
			intent.putExtra(EXTRA_FILENAME, playlistFile);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

	// get the playlist that is currently loaded
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	// check status
	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}

	// check status
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus playlistStatus = getStatus(cw);
		return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
	}

	// check status
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus playlistStatus = getStatus(cw);
		return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// get a reference to the helper class for assisting with local
		// communications from the service
		localBroadcastManager = LocalBroadcastManager
				.getInstance(this);
	}

	/**
	 * A file being saved is not marked cancelled, so a save in progress is left to finish. The
	 * builder is cancelled in every state.
	 */
	@Override
	public void onDestroy() {
		// if load operation is still running
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null
					&& (playlistFile.isPending() || playlistFile.isRunning())) {
				playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			}
		}
		if (playlistBuilder != null
				&& (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the IntentService worker thread, one intent at a time, in arrival order.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored first so isLoading reports true while the file is being read.
				setStatus(PlaylistStatus.LOADING);
				final String file = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
				// handle action
				if (file != null && !"".equals(file)) {
					Playlist playlist = loadPlaylist(file, maxAgeMillisecs);

					// Cancellation is checked after loading. A playlist that loaded before the
					// cancel arrived is therefore reported as CANCELLED_LOADING, replacing the
					// FRESH status set in loadPlaylist.
					if (cancelled
							|| (playlistFile != null && playlistFile
									.isCancelled())
							|| (playlistBuilder != null && playlistBuilder
									.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(file, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent
										.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent
										.addCategory(Intent.CATEGORY_DEFAULT);
								// only one playlist is loaded at a time
								setLoadedPlaylist(playlist);
								// file of playlist that was loaded
								broadcastIntent.putExtra(EXTRA_FILENAME, file);
								// id of playlist loaded
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
										playlist.id);
								// loadedPlaylist was replaced just above, so receivers calling
								// getLoadedPlaylist get this playlist.
								localBroadcastManager.sendBroadcast(
										broadcastIntent);
							}
							return;
						} else {
							// The status sent here is STALE, NOT_FOUND, ERROR_LOADING, or LOADING
							// when the file failed without an exception.
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// status of the playlist manager
							broadcastIntent.putExtra(EXTRA_STATUS,
									status.name());
							// file did not get loaded
							broadcastIntent.putExtra(EXTRA_FILENAME, file);
							localBroadcastManager.sendBroadcast(
									broadcastIntent);
						}
						return;
					}
				} else {
					// playlist was not loaded because no file name was given
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(file, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expanding works on the currently loaded playlist. Without one, the error
				// broadcast carries no file name and no id.
				setStatus(PlaylistStatus.EXPANDING);
				Resources resources = null;
				Playlist playlist = loadedPlaylist;
				Playlist expandedPlaylist = null;
				String playlistId = null;
				String[] files = null;
				String[] titles = null;
				String[] descriptions = null;
				String[] trackTypes = null;
				String file = null;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionResId = 0;
				int trackTypesResId = 0;
				boolean saveAfterExpanding = false;
				if (playlist != null) {
					playlistId = playlist.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// there is not enough information to broadcast
					broadcastError(null, null);
					return;
				}
				// resource ids of the string arrays used for expanding
				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				// file to save the expanded playlist to
				file = intent.getStringExtra(EXTRA_FILENAME);
				// An empty name disables saving even when the flag is set. A null name passes this
				// test, and the later save then ends in ERROR_SAVING.
				if (!"".equals(file)) {
					saveAfterExpanding = intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				// do not attempt to create the new playlist if expanding was
				// cancelled
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					resources = getResources();
					if (resources != null) {
						playlistBuilder = new Playlist.PlaylistBuilder(
								playlist.id, playlist.name);
						if (playlistBuilder != null) {
							// get the values for expanding the playlist
							files = resources
									.getStringArray(filesResId);
							titles = resources
									.getStringArray(titlesResId);
							descriptions = resources
									.getStringArray(descriptionResId);
							trackTypes = resources
									.getStringArray(trackTypesResId);
							// copy the remaining details from the loaded
							// playlist
							playlistBuilder.description = playlist.description;
							playlistBuilder.author = playlist.author;
							playlistBuilder.genre = playlist.genre;
							playlistBuilder.tags = playlist.tags;
							// create the new expanded playlist
							expandedPlaylist = playlistBuilder
									.addTracks(files, titles,
											descriptions,
											trackTypes).build();
						}
					} else {
						expandedPlaylist = null;
					}
				}
				// A cancelled builder takes precedence over a playlist that was built anyway.
				if (playlistBuilder != null && playlistBuilder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist; loadedPlaylist is
					// replaced with it below.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						// only one playlist is loaded at a time
						setLoadedPlaylist(expandedPlaylist);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
								expandedPlaylist.id);
						localBroadcastManager.sendBroadcast(
								broadcastIntent);
					}
					// if option is set to automatically save file after
					// expanding
					if (saveAfterExpanding) {
						// Saving runs after the EXPANDED broadcast, so the status then moves on to
						// SAVING and then SAVED or ERROR_SAVING.
						savePlaylist(expandedPlaylist, file);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// expanding failed
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Whatever playlist is loaded at this moment is saved. Null ends in ERROR_SAVING.
				Playlist playlist = loadedPlaylist;
				String file = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, file);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Handles calling Activities so that they can cancel running operations.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches an operation
		// still running in onHandleIntent. That is why the shared fields are volatile. stopSelf
		// ends the service, and intents still queued behind it, including this cancel, are not
		// handled.
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// cancel the operation
				cancelled = true;
				if (playlistFile != null) { 
					playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				// stop service
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
