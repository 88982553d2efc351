/*
 * Saves a map that AudioCacheLoader or another caller has already registered with
 * AudioCacheService, on its own worker thread, and reports the result as a local broadcast
 * carrying the filename. It never reads the file, so a name with no registered map always ends in
 * ERROR. The static startForeground helper is shared with AudioCacheUpdater.
 */
package com.priratra.djbarbiegirltiktok.terbaruoffline;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the AudioCacheMap registered under EXTRA_FILENAME to that file, then broadcasts SAVED, or
 * ERROR when there is no such map or it can't be written.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver(){
		super("AudioCacheSaver");
	}

	/**
	 * Started with ContextCompat.startForegroundService, so on O and later the service has to go
	 * foreground at once.
	 */
	static void startForeground(Service service, int id){
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			// Posts to the channel "audio_cache", which is not created here and must already exist
			// on O and later.
			service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
					.setContentTitle(service.getString(R.string.audio_manager_notification_channel))
					.setSmallIcon(android.R.drawable.stat_notify_sync)
					.build());
		}
	}

	@Override
	public void onCreate(){
		super.onCreate();
		// Done in onCreate, before the first intent is handled, so it runs once per service
		// instance rather than once per intent.
		startForeground(this, R.id.audio_save_notification);
	}

	@Override
	protected void onHandleIntent(Intent intent){
		if(intent == null) return;
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		// ERROR stays the action unless write returns normally.
		String action = "com.priratra.djbarbiegirltiktok.terbaruoffline.AudioCacheSaver.broadcast.ERROR";
		if(map != null){
			try{
				map.write(this, filename);
				action = "com.priratra.djbarbiegirltiktok.terbaruoffline.AudioCacheSaver.broadcast.SAVED";
			} catch(IOException e){
				e.printStackTrace();
			}
		}
		Intent broadcast = new Intent(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
