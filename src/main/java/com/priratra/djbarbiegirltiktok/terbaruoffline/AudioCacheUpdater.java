/*
 * Records a finished download on its worker thread, staying in the foreground through
 * AudioCacheSaver's helper. A map registered with AudioCacheService is changed in place, so the
 * live map sees the new state. Otherwise a map read from the file, or a new empty one, is changed
 * and written, then dropped without being registered.
 */
package com.priratra.djbarbiegirltiktok.terbaruoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks extra.KEY downloaded at extra.PATH in the map of the cache file
 * AUDIO_CACHE_FILENAME (the registered map, else the file's, else a new one), saves that file and
 * broadcasts SAVED, or ERROR when it can't. Both carry KEY, PATH and the autoplay extras.
 */
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater(){
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate(){
		super.onCreate();
		AudioCacheSaver.startForeground(this, R.id.audio_update_notification);
	}

	@Override
	protected void onHandleIntent(Intent intent){
		// Any other action is dropped with no broadcast at all.
		if(intent == null || !"com.priratra.djbarbiegirltiktok.terbaruoffline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
		String filename = intent.getStringExtra("com.priratra.djbarbiegirltiktok.terbaruoffline.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.priratra.djbarbiegirltiktok.terbaruoffline.extra.KEY");
		String path = intent.getStringExtra("com.priratra.djbarbiegirltiktok.terbaruoffline.extra.PATH");
		String action = "com.priratra.djbarbiegirltiktok.terbaruoffline.AudioCacheUpdater.broadcast.ERROR";
		try{
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			if(map == null){
				try{
					map = AudioCacheMap.read(this, filename, AudioCacheService.maxCacheSize());
				} catch(FileNotFoundException e){
					// A missing file only means nothing is cached yet; any other read failure
					// skips to the ERROR broadcast.
					map = new AudioCacheMap(AudioCacheService.maxCacheSize(), null);
				}
			}
			// setFileName comes first and, through obtain, may create the item and trim older
			// ones. Only the last path segment is kept, because getFilePath rebuilds the full path
			// from getDirectory.
			map.setFileName(key, new File(path).getName());
			map.setDownloaded(key, true);
			// The whole map is rewritten under its lock, not only the changed item.
			map.write(this, filename);
			action = "com.priratra.djbarbiegirltiktok.terbaruoffline.AudioCacheUpdater.broadcast.SAVED";
		} catch(IOException e){
			e.printStackTrace();
		}
		// the intent already holds KEY, PATH and the autoplay extras
		Intent broadcast = new Intent(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
