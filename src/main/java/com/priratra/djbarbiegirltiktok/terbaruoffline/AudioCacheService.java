/*
 * Keeps a map from source URIs to cached audio files, starts downloads, saves and loads of that
 * map through separate started services, and reports each change to the rest of the app as local
 * broadcasts. Callers either bind to it or send start intents, which onStartCommand handles.
 * Requests go out as intents to the downloader, saver, loader and updater services. Their replies
 * come back through four inner receivers registered in onCreate, which update the current map, the
 * pending-URI set and the active download counter. When that counter reaches zero, the map is
 * saved if it changed and the foreground notification is removed. A static registry keyed by file
 * name holds the maps that pass between these steps.
 */
package com.priratra.djbarbiegirltiktok.terbaruoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service
	implements AudioCache {
	/**
	 * The four receivers are created and registered in onCreate and unregistered and nulled in
	 * onDestroy, so a non-null field means the receiver is registered.
	 */
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Set as the delete listener on every map this service creates or adopts. Success sends
	 * BROADCAST_DELETED; failure sends an error message that names the path that could not be
	 * removed.
	 */
	private AudioCacheMap.DeleteListener deleteCallback = (fromUri, toPath, success) -> {
		if (success) {
			broadcastDeleted(fromUri, toPath);
		} else {
			broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
		}
	};

	/**
	 * Every item getter and setter works on this map. setCurrent and the merge branch of the
	 * loader receiver replace it, and onDestroy nulls it, which is why the public methods check
	 * for null. An empty currentFilename means no cache file has been chosen yet; selectCache
	 * treats that as "adopt the first name and keep this map's contents".
	 */
	private AudioCacheMap currentMap = new AudioCacheMap(maxCacheSize(), deleteCallback);
	private String currentFilename = "";

	/**
	 * lastChangeMillis is stamped on each status change and after each load or merge, and
	 * saveStartMillis when a save begins. On SAVED, lastSaveMillis gets the start time, not the
	 * finish time. Example: a save starts at 1000, a change lands at 1050 and SAVED arrives at
	 * 1100; lastSaveMillis becomes 1000, which is below 1050, so the map still counts as changed.
	 */
	private long lastSaveMillis;
	private long lastChangeMillis;
	private long saveStartMillis;

	/**
	 * Each holds the name of the save or load in flight, or "" when there is none. They drop
	 * duplicate requests, and replies for any other name are ignored. queuedFilename is loaded
	 * after any save reply and is cleared once loadFile starts that name.
	 */
	private String savingFilename;
	private String loadingFilename;
	private String queuedFilename = "";

	/**
	 * pendingUris holds URIs whose download was started here or reported as DOWNLOADING. It is
	 * created lazily and set back to null when it empties. activeDownloads rises once per started
	 * download and falls once per finished, cancelled or failed one that counts, and is clamped at
	 * zero.
	 */
	private Set<String> pendingUris;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	private int activeDownloads;

	/**
	 * Set in onCreate; every broadcast this service sends or receives goes through this
	 * process-local manager.
	 */
	LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it is shared by every instance and outlives onDestroy. It stays null until the
	 * first putCacheMap, and then it is a ConcurrentHashMap.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Passed as the first constructor argument to every AudioCacheMap this service builds.
	 */
	static int maxCacheSize(){
		return 1024;
	}

	/**
	 * Each call counts one more active download and posts the notification under the same id, so
	 * repeated calls update one foreground notification instead of adding new ones.
	 */
	private void startForegroundNotification(Notification notification){
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Null or empty names are ignored. A null map unregisters the name; a non-null map replaces
	 * whatever was stored under it.
	 */
	public static void putCacheMap(String filename, AudioCacheMap map){
		if(filename == null || filename.length() <= 0) return;
		if(cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
		if(cacheMaps != null){
			if(map == null) cacheMaps.remove(filename);
			else cacheMaps.put(filename, map);
		}
	}

	/**
	 * Returns null for a null or empty name, for an unknown name, or before any map has been
	 * registered.
	 */
	public static AudioCacheMap getCacheMap(String filename){
		if(filename != null && filename.length() > 0 && cacheMaps != null) return cacheMaps.get(filename);
		return null;
	}

	/**
	 * Writes a per-name flag to this service's private preferences. mergeCache reads the same key
	 * and skips flagged names, so a file that was already merged, or whose merge load found
	 * nothing, is not requested again. Nothing in this class clears the flag.
	 */
	private static void markNotFound(Context context, String filename){
		if(filename != null && filename.length() > 0){
			SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if(sharedPreferences != null){
				SharedPreferences.Editor editor = sharedPreferences.edit();
				if(editor != null){
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * The intent carries only the name, so the map reaches the saver only through the registry
	 * entry made here. A request for the name already being saved is dropped. Starting a different
	 * name overwrites savingFilename, and the saver receiver then ignores replies for the earlier
	 * name. saveStartMillis feeds lastSaveMillis when SAVED arrives.
	 */
	private void startSave(String filename, AudioCacheMap map){
		if(filename == null || filename.length() <= 0 || map == null) return;
		if(filename.equals(savingFilename)) return;
		Intent intent = new Intent(this, AudioCacheSaver.class);
		putCacheMap(filename, map);
		intent.putExtra(EXTRA_FILENAME, filename);
		savingFilename = filename;
		saveStartMillis = System.currentTimeMillis();
		ContextCompat.startForegroundService(this, intent);
	}

	/**
	 * With no registered map, the current map (with merge) or an empty one is registered under the
	 * name and a load is started. The loaded result later re-enters here with merge set. A
	 * registered map is reused with this service's listeners reattached.
	 */
	private void setCurrent(String filename, boolean merge){
		AudioCacheMap map = getCacheMap(filename);
		if(map == null){
			// Without merge, a fresh empty map replaces the current one. With merge, the current
			// map's entries are kept and registered under the new name until the load finishes.
			if(!merge) currentMap = new AudioCacheMap(maxCacheSize(), deleteCallback);
			currentMap.statusListener = statusCallback;
			putCacheMap(filename, currentMap);
			loadFile(filename);
		} else {
			map.deleteListener = deleteCallback;
			map.statusListener = statusCallback;
			// The previous current map is folded into the registered one unless they are the same
			// object, so entries are not lost when switching with merge.
			if(merge && currentMap != null && map != currentMap) map.mergeFrom(currentMap);
			currentMap = map;
		}
		// The name is updated in both branches, so later saves, downloads and reply matching use
		// the new file at once, even while its load is still running.
		currentFilename = filename;
	}

	/**
	 * Uses the current name; if that is still "", startSave returns and nothing is written.
	 */
	private void saveIfChanged(){
		if(hasChangedSinceSave()){
			startSave(currentFilename, currentMap);
		}
	}

	/**
	 * A repeat request for the name already loading is dropped. The loader is started as an
	 * ordinary service. Clearing a matching queued name keeps a later save reply from starting the
	 * same load again.
	 */
	final void loadFile(String filename){
		if(filename == null || filename.length() <= 0) return;
		if(filename.equals(loadingFilename)) return;
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		loadingFilename = filename;
		startService(intent);
		if(filename.equals(queuedFilename)) queuedFilename = "";
	}

	/**
	 * statusListener is an optional second listener that receives each status change after the
	 * broadcast. statusCallback is set on each map this service adopts. Its timestamp is what
	 * makes hasChangedSinceSave true, and it broadcasts the enum name of the status together with
	 * the URI.
	 */
	private AudioCache.StatusListener statusListener;
	private AudioCache.StatusListener statusCallback = (fromUri, status) -> {
		lastChangeMillis = System.currentTimeMillis();
		Intent intent = new Intent();
		intent.setAction(BROADCAST_STATUS_CHANGE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILE, fromUri);
		broadcastManager.sendBroadcast(intent);
		if(statusListener != null) statusListener.onStatusChanged(fromUri, status);
	};

	/**
	 * Each of these four setters delegates to the current map and does nothing after onDestroy.
	 * Changes that report a status go through statusCallback, which broadcasts them and marks the
	 * map as changed.
	 */
	public final void setItemStatus(String fromUri, CacheItem.Status status){
		if(currentMap != null) currentMap.setStatus(fromUri, status);
	}

	public final void setItemValueAndStatus(String fromUri, int value, CacheItem.Status status){
		if(currentMap != null) currentMap.setValueAndStatus(fromUri, value, status);
	}

	public final void setItemValue(String fromUri, int value){
		if(currentMap != null) currentMap.setValue(fromUri, value);
	}

	public final void setItemDownloaded(String fromUri, boolean downloadedState){
		if(currentMap != null) currentMap.setDownloaded(fromUri, downloadedState);
	}

	/**
	 * Each broadcast helper sends a local intent with CATEGORY_DEFAULT, so receivers need that
	 * category in their filter. Item events carry the source URI and the file path.
	 */
	final void broadcastDeleted(String fromUri, String toPath){
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String fromUri, String toPath){
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastDownloading(String fromUri, String toPath){
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastAlreadyInCache(String fromUri, String toPath){
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ALREADY_IN_CACHE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String fromUri, String errorMessage){
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		intent.putExtra(EXTRA_FILE, fromUri);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends an empty EXTRA_FILE and no message. It is used for failures with no URI or no text to
	 * report, such as a failed save or a load whose file was not found.
	 */
	final void broadcastError(){
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, "");
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename){
		Intent intent = new Intent();
		intent.setAction(BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename){
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Both stamps start at 0, so nothing counts as changed until the first status change.
	 * lastSaveMillis is set only when the saver reports SAVED, to the time that save started.
	 */
	private boolean hasChangedSinceSave(){
		return lastChangeMillis > lastSaveMillis;
	}

	/**
	 * Built once and reused. Text and progress set on it remain for later builds until they are
	 * overwritten. The channel id must match the channel created in onCreate on Android O and
	 * later.
	 */
	private NotificationCompat.Builder getNotificationBuilder(){
		if(notificationBuilder == null){
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}

		return notificationBuilder;
	}

	/**
	 * Saves the current map under the given name, which can differ from currentFilename when it
	 * comes from ACTION_SAVE_CACHE.
	 */
	private void saveCache(String filename){
		startSave(filename, currentMap);
	}

	/**
	 * Requests a load of another cache file with the merge flag; the loader receiver's merge
	 * branch then folds the result in. Names already flagged not-found, and the current file
	 * itself, are skipped, so a merged file is not read twice.
	 */
	public final void mergeCache(String filename){
		if(filename.length() <= 0) return;
		boolean notFound = false;
		if(filename.length() > 0){
			SharedPreferences sharedPreferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if(sharedPreferences != null){
				notFound = sharedPreferences.getBoolean("notfound_" + filename, false);
			}
		}
		if(notFound || filename.equals(currentFilename)) return;
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
		startService(intent);
	}

	/**
	 * Selecting the current name does nothing. If no name has been chosen yet, the current map is
	 * kept and adopted under the new name. Otherwise the old map is registered and saved under the
	 * old name before a fresh map is set for the new one. Example: current "a", select "b"; "a" is
	 * saved, then "b" starts empty and loads. After onDestroy (map null), it goes straight to
	 * setCurrent without merge.
	 */
	public final void selectCache(String filename){
		if(filename.length() <= 0) return;
		if(currentMap != null){
			if(filename.equals(currentFilename)) return;
			if(currentFilename == null || currentFilename.length() <= 0){
				setCurrent(filename, true);
				return;
			}
			putCacheMap(currentFilename, currentMap);
			saveCache(currentFilename);
		}
		setCurrent(filename, false);
	}

	/**
	 * Returns "" after onDestroy; otherwise the current map's directory.
	 */
	public final String getCacheDirectory(){
		if(currentMap != null) return currentMap.getDirectory();
		return "";
	}

	/**
	 * Lazily creates the set, since pendingUris is nulled whenever it empties.
	 */
	private void addPending(String fromUri){
		if(pendingUris == null) pendingUris = new ArraySet<>();
		pendingUris.add(fromUri);
	}

	/**
	 * Checks for null before contains, because the set is absent whenever no download is pending.
	 */
	final boolean isPending(String fromUri){
		return pendingUris != null && fromUri != null && pendingUris.contains(fromUri);
	}

	/**
	 * Starts a download without overwrite, autoplay or a follow-up intent.
	 */
	public final boolean startDownload(String fromUri){
		return download(fromUri, false, false, null);
	}

	/**
	 * Returns true when the URI is already pending, when a cached file still exists, or once a
	 * download is started. It returns false only when there is no map, the URI is empty, or
	 * storage is not writable. The downloaded flag alone is not trusted: the file must exist on
	 * disk before the item is marked READY and reported as already cached.
	 */
	public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent){
		if(isPending(fromUri)) return true;
		if(currentMap != null && fromUri != null && fromUri.length() > 0){
			if(!overwrite && currentMap.isDownloaded(fromUri)){
				String existingFile = currentMap.getFilePath(fromUri);
				if(new File(existingFile).exists()){
					currentMap.setStatus(fromUri, CacheItem.Status.READY);
					broadcastAlreadyInCache(fromUri, existingFile);
					return true;
				}
			}
			if(StorageUtils.isWritable()){
				currentMap.setStatus(fromUri, CacheItem.Status.QUEUED);
				// The directory is created before a file name is assigned, so the downloader can
				// write to the path. The result of mkdirs is not checked.
				new File(currentMap.getDirectory()).mkdirs();
				String file = currentMap.newFileName(fromUri);
				// The new name is stored in the map before getFilePath is read, so EXTRA_TO_PATH
				// points at this new file.
				currentMap.setFileName(fromUri, file);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra(EXTRA_FROM_URI, fromUri);
				intent.putExtra(EXTRA_TO_PATH, currentMap.getFilePath(fromUri));
				intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
				intent.putExtra(EXTRA_AUTOPLAY, autoplay);
				// The cache file name goes with the download, so FileDownloaderReceiver can tell
				// replies for this map from those for a map selected earlier.
				intent.putExtra("com.priratra.djbarbiegirltiktok.terbaruoffline.extra.AUDIO_CACHE_FILENAME", currentFilename);
				intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
				if(autoplayIntent != null) intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
				// The overwrite argument only decides whether the cached-file check above runs;
				// the downloader itself is always passed false.
				intent.putExtra(EXTRA_OVERWRITE, false);
				ArrayList<String> blocked = new ArrayList<>();
				blocked.add("text/html");
				intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, blocked);
				startService(intent);
				// The foreground notification is posted and the URI marked pending only after the
				// downloader has been started.
				startForegroundNotification(getNotificationBuilder().setContentText("").build());
				addPending(fromUri);
				return true;
			}
		}
		return false;
	}

	/**
	 * Only QUEUED or DOWNLOADING items get a CANCEL intent. The outcome comes back as a CANCELLED
	 * broadcast from the downloader, which sets the status and releases the pending count.
	 */
	public final void cancelDownload(String fromUri){
		if(currentMap != null && fromUri != null && fromUri.length() > 0){
			CacheItem.Status status = currentMap.getStatus(fromUri);
			if(status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING){
				Intent intent = new Intent("com.priratra.djbarbiegirltiktok.terbaruoffline.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra(EXTRA_FROM_URI, fromUri);
				intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
				intent.putExtra("com.priratra.djbarbiegirltiktok.terbaruoffline.extra.AUDIO_CACHE_FILENAME", currentFilename);
				startService(intent);
			}
		}
	}

	/**
	 * Returns true whenever storage is writable and the item is marked downloaded, before the
	 * asynchronous delete has finished. If the file exists, FileDeleteTask reports whether it was
	 * found, and only then are the flags reset and BROADCAST_DELETED sent. A missing file just has
	 * its flags reset, with no broadcast. An empty path changes nothing but still returns true.
	 */
	public final boolean deleteDownload(String fromUri){
		if(currentMap != null && fromUri != null && fromUri.length() > 0){
			if(StorageUtils.isWritable()){
				if(currentMap.isDownloaded(fromUri)){
					String path = currentMap.getFilePath(fromUri);
					if(path != null && path.length() > 0){
						if(new File(path).exists()){
							new FileDeleteTask(found -> {
								if(found){
									currentMap.setDownloaded(fromUri, false);
									currentMap.setStatus(fromUri, CacheItem.Status.READY);
									broadcastDeleted(fromUri, path);
								} else broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
							}).execute(path);
						} else {
							currentMap.setDownloaded(fromUri, false);
							currentMap.setStatus(fromUri, CacheItem.Status.READY);
						}

					}
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void onCreate(){
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Channels exist only from Android O on, and the channel must exist before the first
		// foreground notification. Low importance with lights, vibration and badges off keeps
		// download progress quiet.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// The EMPTY map is swapped for a real one, so setters and downloads have a map they can
		// write to.
		if(currentMap == null || currentMap == AudioCacheMap.EMPTY) currentMap = new AudioCacheMap(maxCacheSize(), deleteCallback);
		currentMap.statusListener = statusCallback;

		// Each receiver is registered only if its field is null, which guards against registering
		// the same receiver twice.
		if(downloaderReceiver == null){
			IntentFilter intentFilter = new IntentFilter("com.priratra.djbarbiegirltiktok.terbaruoffline.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.priratra.djbarbiegirltiktok.terbaruoffline.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.priratra.djbarbiegirltiktok.terbaruoffline.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.priratra.djbarbiegirltiktok.terbaruoffline.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.priratra.djbarbiegirltiktok.terbaruoffline.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if(downloaderReceiver != null){
				broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
			}
		}

		if(saverReceiver == null){
			IntentFilter intentFilter = new IntentFilter("com.priratra.djbarbiegirltiktok.terbaruoffline.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.priratra.djbarbiegirltiktok.terbaruoffline.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.priratra.djbarbiegirltiktok.terbaruoffline.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if(saverReceiver != null){
				broadcastManager.registerReceiver(saverReceiver, intentFilter);
				// Clears any stale saving name, so a save recorded before registration cannot
				// block a new one for the same name.
				savingFilename = "";
			}
		}

		if(loaderReceiver == null){
			IntentFilter intentFilter = new IntentFilter("com.priratra.djbarbiegirltiktok.terbaruoffline.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction(BROADCAST_FILE_NOT_FOUND);
			intentFilter.addAction("com.priratra.djbarbiegirltiktok.terbaruoffline.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.priratra.djbarbiegirltiktok.terbaruoffline.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if(loaderReceiver != null){
				broadcastManager.registerReceiver(loaderReceiver, intentFilter);
				// Clears any stale loading name for the same reason, so the next loadFile for that
				// name is not dropped as a duplicate.
				loadingFilename = "";
			}
		}

		if(updaterReceiver == null){
			IntentFilter intentFilter = new IntentFilter("com.priratra.djbarbiegirltiktok.terbaruoffline.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.priratra.djbarbiegirltiktok.terbaruoffline.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.priratra.djbarbiegirltiktok.terbaruoffline.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if(updaterReceiver != null){
				broadcastManager.registerReceiver(updaterReceiver, intentFilter);
			}
		}
	}

	/**
	 * START_NOT_STICKY: the system does not restart the service with a null intent after killing
	 * it. ACTION_START and ACTION_SET_ITEM only bring the service up.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		String action = intent.getAction();
		if(action.equals(ACTION_START)){
			// nothing to do for this action
		} else if(action.equals(ACTION_SAVE_CACHE)){
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing or empty name falls back to the current file. If both are empty, startSave
			// ignores the request.
			if((filename == null || filename.length() == 0) && (currentFilename != null && currentFilename.length() > 0)) filename = currentFilename;
			boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
			// With ONLY_IF_CHANGED set, the save runs only when a change is newer than the start
			// of the last successful save.
			if(!onlyIfChanged || hasChangedSinceSave()) saveCache(filename);
		} else if(action.equals(ACTION_LOAD_CACHE)){
			// Uses the same fallback to the current file name as a save request.
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if((filename == null || filename.length() == 0) && (currentFilename != null && currentFilename.length() > 0)){
				filename = currentFilename;
			}
			loadFile(filename);
		} else if(action.equals(ACTION_SET_ITEM)){
			// nothing to do for this action
		} else if(action.equals(ACTION_DOWNLOAD)){
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
			// The same path as a bound caller's download call, so every duplicate, cache and
			// storage check applies.
			download(fromUri, overwrite, autoplay, autoplayIntent);
		} else if(action.equals(ACTION_DELETE)){
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			deleteDownload(fromUri);
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent intent){
		super.onTaskRemoved(intent);
	}

	/**
	 * The receivers are unregistered before the final save, so this instance never sees that
	 * save's reply. The map's listeners are detached because the map may stay reachable through
	 * the static registry after this service is gone.
	 */
	@Override
	public void onDestroy(){
		if(downloaderReceiver != null){
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if(saverReceiver != null){
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}

		if(loaderReceiver != null){
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}

		if(updaterReceiver != null){
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveIfChanged();
		if(currentMap != null){
			currentMap.statusListener = null;
			currentMap.deleteListener = null;
		}
		currentMap = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent){
		// Each bind gets a new LocalBinder that wraps this service.
		return new LocalBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent){
		// Returning true asks Android to call onRebind, not onBind, when clients bind again later.
		return true;
	}

	@Override
	public void onLowMemory(){
		super.onLowMemory();
	}

	/**
	 * Clients filter on these broadcast actions. The ACTION constants are private, so only these
	 * requests are handled in onStartCommand. The EXTRA keys are shared with the downloader,
	 * loader and saver intents.
	 */
	public final static String BROADCAST_STATUS_CHANGE = "com.priratra.djbarbiegirltiktok.terbaruoffline.AudioCache.broadcast.STATUS_CHANGE";
	public final static String BROADCAST_DOWNLOADED = "com.priratra.djbarbiegirltiktok.terbaruoffline.AudioCache.broadcast.DOWNLOADED";
	public final static String BROADCAST_DOWNLOADING = "com.priratra.djbarbiegirltiktok.terbaruoffline.AudioCache.broadcast.DOWNLOADING";
	public final static String BROADCAST_ALREADY_IN_CACHE = "com.priratra.djbarbiegirltiktok.terbaruoffline.AudioCache.broadcast.ALREADY_IN_CACHE";
	public final static String BROADCAST_DELETED = "com.priratra.djbarbiegirltiktok.terbaruoffline.AudioCache.broadcast.DELETED";
	public final static String BROADCAST_LOADED = "com.priratra.djbarbiegirltiktok.terbaruoffline.AudioCache.broadcast.LOADED";
	public final static String BROADCAST_SAVED = "com.priratra.djbarbiegirltiktok.terbaruoffline.AudioCache.broadcast.SAVED";
	public final static String BROADCAST_CANCELLED = "com.priratra.djbarbiegirltiktok.terbaruoffline.AudioCache.broadcast.CANCELLED";
	public final static String BROADCAST_ERROR = "com.priratra.djbarbiegirltiktok.terbaruoffline.AudioCache.broadcast.ERROR";

	private final static String ACTION_START = "com.priratra.djbarbiegirltiktok.terbaruoffline.AudioCache.action.START";
	private final static String ACTION_SET_ITEM = "com.priratra.djbarbiegirltiktok.terbaruoffline.AudioCache.action.SET_ITEM";
	private final static String ACTION_SAVE_CACHE = "com.priratra.djbarbiegirltiktok.terbaruoffline.AudioCache.action.SAVE_CACHE";
	private final static String ACTION_LOAD_CACHE = "com.priratra.djbarbiegirltiktok.terbaruoffline.AudioCache.action.LOAD_CACHE";
	private final static String ACTION_DOWNLOAD = "com.priratra.djbarbiegirltiktok.terbaruoffline.AudioCache.action.DOWNLOAD";
	private final static String ACTION_DELETE = "com.priratra.djbarbiegirltiktok.terbaruoffline.AudioCache.action.DELETE";

	public final static String EXTRA_FROM_URI = "com.priratra.djbarbiegirltiktok.terbaruoffline.extra.FROM_URI";
	public final static String EXTRA_TO_PATH = "com.priratra.djbarbiegirltiktok.terbaruoffline.extra.TO_PATH";
	public final static String EXTRA_TIMESTAMP = "com.priratra.djbarbiegirltiktok.terbaruoffline.extra.TIMESTAMP";
	public final static String EXTRA_ACCEPT_HEADER = "com.priratra.djbarbiegirltiktok.terbaruoffline.extra.ACCEPT_HEADER";
	public final static String EXTRA_OVERWRITE = "com.priratra.djbarbiegirltiktok.terbaruoffline.extra.OVERWRITE";
	public final static String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.priratra.djbarbiegirltiktok.terbaruoffline.extra.UNACCEPTABLE_MIME_TYPES";
	public final static String EXTRA_AUTOPLAY = "com.priratra.djbarbiegirltiktok.terbaruoffline.extra.AUTOPLAY";
	public final static String EXTRA_AUTOPLAY_INTENT = "com.priratra.djbarbiegirltiktok.terbaruoffline.extra.AUTOPLAY_INTENT";
	public final static String EXTRA_ERROR_MESSAGE = "com.priratra.djbarbiegirltiktok.terbaruoffline.extra.ERROR_MESSAGE";
	public final static String EXTRA_FILENAME = "com.priratra.djbarbiegirltiktok.terbaruoffline.extra.FILENAME";
	public final static String EXTRA_STATUS = "com.priratra.djbarbiegirltiktok.terbaruoffline.extra.STATUS";
	public final static String EXTRA_FILE = "com.priratra.djbarbiegirltiktok.terbaruoffline.extra.FILE";
	public final static String EXTRA_ONLY_IF_CHANGED = "com.priratra.djbarbiegirltiktok.terbaruoffline.extra.ONLY_IF_CHANGED";
	public final static String EXTRA_MERGE_AND_DELETE = "com.priratra.djbarbiegirltiktok.terbaruoffline.extra.MERGE_AND_DELETE";

	/**
	 * These getters return "", false or CacheItem.empty() once the current map has been released
	 * in onDestroy.
	 */
	public final String getFilePath(String fromUri){
		if(currentMap != null) return currentMap.getFilePath(fromUri);
		return "";
	}

	public final String getFileName(String fromUri){
		if(currentMap != null) return currentMap.getFileName(fromUri);
		return "";
	}

	public final boolean containsItem(String fromUri){
		if(currentMap != null) return currentMap.contains(fromUri);
		return false;
	}

	public final boolean isDownloaded(String fromUri){
		if(currentMap != null) return currentMap.isDownloaded(fromUri);
		return false;
	}

	public final CacheItem getItem(String fromUri){
		if(currentMap != null) return currentMap.getItem(fromUri);
		return CacheItem.empty();
	}

	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent){
			String action = intent.getAction();
			if("com.priratra.djbarbiegirltiktok.terbaruoffline.AudioCacheLoader.broadcast.LOADED".equals(action)){
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if(filename == null || filename.length() <= 0) return;
				// The merge branch folds the other file's map into this one, then removes that
				// file from disk and from the registry.
				boolean handledMerge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
				if(handledMerge){
					boolean merged = false;
					// A merge of the current file is skipped, as is one whose loaded map is not in
					// the registry; in both cases nothing is broadcast.
					if(filename.length() > 0 && !filename.equals(currentFilename)){
						AudioCacheMap map = getCacheMap(filename);
						if(map != null){
							map.deleteListener = deleteCallback;
							map.statusListener = statusCallback;
							// The current map is merged into the loaded map. That map becomes
							// current and is registered under the current name, so the current
							// file now holds both sets of entries.
							if(map != currentMap && currentMap != null){
								map.mergeFrom(currentMap);
							}
							currentMap = map;
							putCacheMap(currentFilename, currentMap);
							// The merged file, stored in the app's private files directory, is
							// deleted in the background, and the result is ignored. It is then
							// flagged not-found and removed from the registry, so mergeCache never
							// requests it again.
							File file = getFileStreamPath(filename);
							String toPath = file.getAbsolutePath();
							if(file.exists()){
								new FileDeleteTask(found -> {
								}).execute(toPath);
							}
							markNotFound(AudioCacheService.this, filename);
							if(filename.length() > 0 && cacheMaps != null) cacheMaps.remove(filename);
							merged = true;
						}
					}
					if(!merged) return;
					// Stamping a change here makes the next saveIfChanged write the merged entries
					// under the current name.
					lastChangeMillis = System.currentTimeMillis();
					broadcastLoaded(filename);
					return;
				}
				// A load that finishes after another file was selected is ignored, so it cannot
				// replace the newer current map; only its loading name is cleared.
				if(filename.equals(currentFilename)){
					// setCurrent adopts the map registered under the name and merges the previous
					// current map into it if they differ; the listeners are reattached.
					setCurrent(filename, true);
					if(filename.equals(queuedFilename)) queuedFilename = "";
					lastChangeMillis = System.currentTimeMillis();
					broadcastLoaded(filename);
					loadingFilename = "";
				} else if(filename.equals(loadingFilename)) loadingFilename = "";
			} else if("com.priratra.djbarbiegirltiktok.terbaruoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)){
				// Only the load in flight is reported as cancelled; other names are ignored.
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if(filename == null || !filename.equals(loadingFilename)) return;
				broadcastCancelled(filename);
				loadingFilename = "";
			} else if(BROADCAST_FILE_NOT_FOUND.equals(action)){
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean handledMerge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
				// For a merge request, a missing file is only flagged, so mergeCache skips it next
				// time; no error is broadcast.
				if(handledMerge){
					markNotFound(AudioCacheService.this, filename);
					return;
				}
				// A regular load whose file is missing is reported as a generic error and frees
				// the loading slot.
				if(filename == null || !filename.equals(loadingFilename)) return;
				broadcastError();
				loadingFilename = "";
			} else if("com.priratra.djbarbiegirltiktok.terbaruoffline.AudioCacheLoader.broadcast.ERROR".equals(action)){
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean handledMerge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
				// Errors from merge loads are dropped without a broadcast or a flag, so the merge
				// may be requested again later.
				if(!handledMerge){
					if(filename == null || !filename.equals(loadingFilename)) return;
					broadcastError();
					loadingFilename = "";
				}
			}
		}
	}

	public final static String BROADCAST_FILE_NOT_FOUND = "com.priratra.djbarbiegirltiktok.terbaruoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND";

	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent){
			String action = intent.getAction();
			if("com.priratra.djbarbiegirltiktok.terbaruoffline.AudioCacheSaver.broadcast.SAVED".equals(action)){
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Replies for a name other than the save in flight are ignored.
				if(filename == null || !filename.equals(savingFilename)) return;
				// The start time, not the arrival time, so changes made while saving still count
				// as unsaved.
				lastSaveMillis = saveStartMillis;
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				savingFilename = "";
				// Each kind of save reply (saved, cancelled, error) starts a queued load, if one
				// is waiting.
				if(queuedFilename != null && queuedFilename.length() > 0){
					loadFile(queuedFilename);
					queuedFilename = "";
				}
			} else if("com.priratra.djbarbiegirltiktok.terbaruoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)){
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if(filename == null || !filename.equals(savingFilename)) return;
				// A cancelled or failed save leaves lastSaveMillis unchanged, so the map still
				// counts as changed for the next saveIfChanged.
				broadcastCancelled(filename);
				savingFilename = "";
				if(queuedFilename != null && queuedFilename.length() > 0){
					loadFile(queuedFilename);
					queuedFilename = "";
				}
			} else if("com.priratra.djbarbiegirltiktok.terbaruoffline.AudioCacheSaver.broadcast.ERROR".equals(action)){
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if(filename == null || !filename.equals(savingFilename)) return;
				broadcastError();
				savingFilename = "";
				if(queuedFilename != null && queuedFilename.length() > 0){
					loadFile(queuedFilename);
					queuedFilename = "";
				}
			}
		}
	}

	/**
	 * Receives the outcome of downloads that were forwarded to the updater because they belonged
	 * to another cache file. The URI and path travel in KEY and PATH extras.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent){
			String action = intent.getAction();
			if("com.priratra.djbarbiegirltiktok.terbaruoffline.AudioCacheUpdater.broadcast.SAVED".equals(action)){
				String fromUri = intent.getStringExtra("com.priratra.djbarbiegirltiktok.terbaruoffline.extra.KEY");
				if(fromUri == null || fromUri.length() <= 0) return;
				String file = intent.getStringExtra("com.priratra.djbarbiegirltiktok.terbaruoffline.extra.PATH");
				boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
				// The autoplay intent is sent before bookkeeping; if its sender has cancelled it,
				// the failure is ignored.
				if(autoplay){
					PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
					if(autoplayIntent != null){
						try{
							autoplayIntent.send();
						} catch(PendingIntent.CanceledException ignored){
						}
					}
				}
				// Only downloads still pending here release a count and may stop the foreground
				// notification; the others just get a DOWNLOADED broadcast.
				if(isPending(fromUri)){
					if(pendingUris != null){
						pendingUris.remove(fromUri);
						if(pendingUris.isEmpty()) pendingUris = null;
					}
					broadcastDownloaded(fromUri, file);
					activeDownloads--;
					if(activeDownloads <= 0){
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				} else broadcastDownloaded(fromUri, file);
			} else if("com.priratra.djbarbiegirltiktok.terbaruoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)){
				String fromUri = intent.getStringExtra("com.priratra.djbarbiegirltiktok.terbaruoffline.extra.KEY");
				// Cancellation and error replies for URIs not pending here are ignored entirely.
				if(fromUri == null || fromUri.length() <= 0 || !isPending(fromUri)) return;
				if(pendingUris != null){
					pendingUris.remove(fromUri);
					if(pendingUris.isEmpty()) pendingUris = null;
				}
				activeDownloads--;
				if(activeDownloads <= 0){
					activeDownloads = 0;
					saveIfChanged();
					stopForeground(true);
				}
			} else if("com.priratra.djbarbiegirltiktok.terbaruoffline.AudioCacheUpdater.broadcast.ERROR".equals(action)){
				String fromUri = intent.getStringExtra("com.priratra.djbarbiegirltiktok.terbaruoffline.extra.KEY");
				if(fromUri == null || fromUri.length() <= 0 || !isPending(fromUri)) return;
				if(pendingUris != null){
					pendingUris.remove(fromUri);
					if(pendingUris.isEmpty()) pendingUris = null;
				}
				activeDownloads--;
				if(activeDownloads <= 0){
					activeDownloads = 0;
					saveIfChanged();
					stopForeground(true);
				}
			}
		}
	}

	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent){
			String action = intent.getAction();
			// A reply belongs to this map when its cache file name equals the current one.
			// Otherwise it is still handled if the URI is in the current map, which covers a file
			// switch made while the download ran.
			String serviceFilename = intent.getStringExtra("com.priratra.djbarbiegirltiktok.terbaruoffline.extra.AUDIO_CACHE_FILENAME");
			boolean sameInstance = serviceFilename != null && serviceFilename.equals(currentFilename);
			if("com.priratra.djbarbiegirltiktok.terbaruoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)){
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if(fromUri == null || fromUri.length() <= 0 || !(sameInstance || currentMap.contains(fromUri))) return;
				String newFile = intent.getStringExtra(EXTRA_TO_PATH);
				currentMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
				// Marks the URI pending even if it did not start here, so later replies release
				// it.
				addPending(fromUri);
				broadcastDownloading(fromUri, newFile);
			}

			// This is a separate if, not an else-if, and the not-same-instance forwarding below
			// runs after it even when the URI was handled here.
			if("com.priratra.djbarbiegirltiktok.terbaruoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)){
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if(fromUri == null || fromUri.length() <= 0) return;
				if((sameInstance || currentMap.contains(fromUri))){
					String newFile = intent.getStringExtra(EXTRA_TO_PATH);
					currentMap.setDownloaded(fromUri, true);
					currentMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
					boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
					if(autoplay){
						PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
						if(autoplayIntent != null){
							try{
								autoplayIntent.send();
							} catch(PendingIntent.CanceledException ignored){
							}
						}
					}
					// Evaluated before the URI is removed from the pending set, so the count drops
					// only for downloads this service counted.
					boolean countDown = sameInstance || isPending(fromUri);
					if(pendingUris != null){
						pendingUris.remove(fromUri);
						if(pendingUris.isEmpty()) pendingUris = null;
					}
					broadcastDownloaded(fromUri, newFile);
					if(countDown){
						activeDownloads--;
						if(activeDownloads <= 0){
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
				// A download made for another cache file is handed to the updater as a foreground
				// service with every original extra, plus the file name, key and path. It is
				// skipped when any of these is empty.
				if(!sameInstance){
					String newFile = intent.getStringExtra(EXTRA_TO_PATH);
					if(serviceFilename == null || serviceFilename.length() <= 0 || fromUri == null || fromUri.length() <= 0 || newFile == null || newFile.length() <= 0) return;
					// the download belongs to another cache file, let the updater record it there
					Intent updateIntent = new Intent("com.priratra.djbarbiegirltiktok.terbaruoffline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
					if(intent != null) updateIntent.putExtras(intent.getExtras());
					updateIntent.putExtra("com.priratra.djbarbiegirltiktok.terbaruoffline.extra.AUDIO_CACHE_FILENAME", serviceFilename);
					updateIntent.putExtra("com.priratra.djbarbiegirltiktok.terbaruoffline.extra.KEY", fromUri);
					updateIntent.putExtra("com.priratra.djbarbiegirltiktok.terbaruoffline.extra.PATH", newFile);
					ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
				}
			}

			if("com.priratra.djbarbiegirltiktok.terbaruoffline.FileDownloader.broadcast.PROGRESS".equals(action)){
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if(fromUri == null || fromUri.length() <= 0 || !(sameInstance || currentMap.contains(fromUri))) return;
				// Both counts default to 0 and are cast to int for setProgress.
				long downloadedBytes = intent.getLongExtra("com.priratra.djbarbiegirltiktok.terbaruoffline.extra.PROGRESS_BYTES", 0);
				long totalExpectedBytes = intent.getLongExtra("com.priratra.djbarbiegirltiktok.terbaruoffline.extra.TOTAL_BYTES", 0);
				String newFile = intent.getStringExtra(EXTRA_TO_PATH);
				// The title is the part of the path after the last separator, checking '/' first
				// and then '\\'. Example: "/dl/song.mp3" becomes "song.mp3", and a path with no
				// separator is used whole.
				String title = "";
				if(newFile != null){
					title = newFile;
					int location;
					if((location = title.lastIndexOf('/')) < 0){
						location = title.lastIndexOf('\\');
					}
					if(location >= 0){
						title = title.substring(location + 1);
					}
				}
				// The progress notification reuses the foreground notification's id, so it
				// replaces that notification instead of adding a second one.
				Notification progress = getNotificationBuilder().setContentText(title).setProgress((int)totalExpectedBytes, (int)downloadedBytes, false).build();
				notificationManager.notify(R.id.audio_download_notification, progress);
			} else if("com.priratra.djbarbiegirltiktok.terbaruoffline.FileDownloader.broadcast.CANCELLED".equals(action)){
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if(fromUri == null || fromUri.length() <= 0 || !(sameInstance || currentMap.contains(fromUri))) return;
				// The status becomes CANCELLED for any matching URI; the count drops only for this
				// map's downloads or pending ones.
				currentMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
				if(sameInstance || isPending(fromUri)){
					if(pendingUris != null){
						pendingUris.remove(fromUri);
						if(pendingUris.isEmpty()) pendingUris = null;
					}
					activeDownloads--;
					if(activeDownloads <= 0){
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			} else if("com.priratra.djbarbiegirltiktok.terbaruoffline.FileDownloader.broadcast.ERROR".equals(action)){
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if(fromUri == null || fromUri.length() <= 0 || !(sameInstance || currentMap.contains(fromUri))) return;
				currentMap.setStatus(fromUri, CacheItem.Status.ERROR);
				// A message from the downloader is forwarded with the URI; without one, the
				// generic empty-file error is sent instead.
				String msg = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
				if(msg != null && msg.length() > 0){
					Intent errorIntent = new Intent();
					errorIntent.setAction(BROADCAST_ERROR);
					errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
					errorIntent.putExtra(EXTRA_ERROR_MESSAGE, msg);
					errorIntent.putExtra(EXTRA_FILE, fromUri);
					broadcastManager.sendBroadcast(errorIntent);
				}
				else broadcastError();
				if(sameInstance || isPending(fromUri)){
					if(pendingUris != null){
						pendingUris.remove(fromUri);
						if(pendingUris.isEmpty()) pendingUris = null;
					}
					activeDownloads--;
					if(activeDownloads <= 0){
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}
}
