/*
 * Parses a named cache file on the IntentService worker thread, one intent at a time. It registers
 * the resulting map with AudioCacheService under the same filename, which is where AudioCacheSaver
 * and AudioCacheUpdater look for it. The outcome always goes out as a local broadcast, failures
 * included.
 */
package com.priratra.djbarbiegirltiktok.terbaruoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file EXTRA_FILENAME, registers its map under that name and broadcasts LOADED;
 * FILE_NOT_FOUND when there is no such file, ERROR when it can't be read. EXTRA_MERGE_AND_DELETE
 * is echoed on each.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader(){
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent){
		if(intent == null) return;
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		String action;
		try{
			AudioCacheMap map = AudioCacheMap.read(this, filename, AudioCacheService.maxCacheSize());
			// Reached only after a complete parse, so a file that fails partway leaves any map
			// already registered under this name untouched.
			AudioCacheService.putCacheMap(filename, map);
			action = "com.priratra.djbarbiegirltiktok.terbaruoffline.AudioCacheLoader.broadcast.LOADED";
		} catch(FileNotFoundException e){
			action = AudioCacheService.BROADCAST_FILE_NOT_FOUND;
		} catch(IOException e){
			e.printStackTrace();
			action = "com.priratra.djbarbiegirltiktok.terbaruoffline.AudioCacheLoader.broadcast.ERROR";
		}
		Intent broadcast = new Intent(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		broadcast.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
