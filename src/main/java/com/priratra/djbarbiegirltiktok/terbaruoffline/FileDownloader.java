/*
 * Each start puts its URI in downloads and queues download on a single thread, while a CANCEL only
 * flips that URI's flag. download checks the flag before connecting and before each chunk it
 * writes, rejects a non-200 code or an unacceptable content type, streams to the file and reports
 * through LocalBroadcastManager. When a task ends it removes its URI and calls stopSelf with its
 * own start id.
 */
package com.priratra.djbarbiegirltiktok.terbaruoffline;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads EXTRA_FROM_URI to EXTRA_TO_PATH over HTTP, one at a time in arrival order. Every
 * broadcast (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR) carries the extras it was started
 * with. CANCEL is handled as it arrives, so it reaches a running or a queued download of that URI;
 * a cancelled or failed download leaves no file behind.
 */
public class FileDownloader extends Service {
	static final String ACTION_CANCEL = "com.priratra.djbarbiegirltiktok.terbaruoffline.FileDownloader.action.CANCEL";
	private static final String BROADCAST = "com.priratra.djbarbiegirltiktok.terbaruoffline.FileDownloader.broadcast.";

	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	/**
	 * Queued and running downloads by URI; true once cancelled.
	 */
	private final Map<String, Boolean> downloads = new ConcurrentHashMap<>();

	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
		if(ACTION_CANCEL.equals(intent.getAction())){
			// replace touches only a URI already in the map, so a cancel for an unknown or
			// finished download does nothing.
			if(fromUri != null) downloads.replace(fromUri, true);
		} else if(fromUri != null){
			downloads.put(fromUri, false);
			executor.execute(() -> {
				download(intent);
				downloads.remove(fromUri);
				// stopSelf(startId) stops the service only if no later start has come in.
				stopSelf(startId);
			});
		}
		return START_NOT_STICKY;
	}

	private void download(Intent intent){
		String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
		File file = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		// Catches a cancel that came while the task was still queued, before any connection is
		// made.
		if(Boolean.TRUE.equals(downloads.get(fromUri))){
			broadcast(intent, "CANCELLED");
			return;
		}
		HttpURLConnection connection = null;
		try{
			connection = (HttpURLConnection)new URL(fromUri).openConnection();
			String accept = intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
			if(accept != null) connection.setRequestProperty("Accept", accept);
			int code = connection.getResponseCode();
			if(code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			String type = connection.getContentType();
			// Keeps the bare media type, lowercased: "text/html; charset=utf-8" becomes
			// "text/html".
			type = type == null ? "" : type.split(";")[0].trim().toLowerCase();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
			if(unacceptable != null && unacceptable.contains(type)) throw new IOException("Unacceptable content type " + type + " at " + fromUri);
			// -1 when the server sends no length.
			long total = connection.getContentLength();
			broadcast(intent, "DOWNLOADING");
			long done = 0;
			try(InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)){
				byte[] buffer = new byte[16384];
				int n;
				while((n = in.read(buffer)) >= 0){
					if(Boolean.TRUE.equals(downloads.get(fromUri))){
						// Closed before delete so the file isn't open when removed; the automatic
						// close that follows does nothing more.
						out.close();
						file.delete();
						broadcast(intent, "CANCELLED");
						return;
					}
					out.write(buffer, 0, n);
					done += n;
					// one PROGRESS a percent, or a chunk when the length is unknown
					if(total > 0 && done * 100 / total == (done - n) * 100 / total) continue;
					Intent progress = new Intent(BROADCAST + "PROGRESS").putExtras(intent);
					progress.putExtra("com.priratra.djbarbiegirltiktok.terbaruoffline.extra.PROGRESS_BYTES", done);
					progress.putExtra("com.priratra.djbarbiegirltiktok.terbaruoffline.extra.TOTAL_BYTES", total);
					send(progress);
				}
			}
			broadcast(intent, "DOWNLOADED");
		} catch(IOException | RuntimeException e){
			// Removes whatever part was written; String.valueOf turns a null message into "null".
			file.delete();
			Intent error = new Intent(BROADCAST + "ERROR").putExtras(intent);
			error.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, String.valueOf(e.getMessage()));
			send(error);
		} finally{
			if(connection != null) connection.disconnect();
		}
	}

	private void broadcast(Intent extras, String what){
		send(new Intent(BROADCAST + what).putExtras(extras));
	}

	private void send(Intent broadcast){
		// A receiver's filter must include CATEGORY_DEFAULT, since every category on the intent
		// has to be in it.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	@Override
	public void onDestroy(){
		// Interrupts the running task and drops queued ones, which then send no broadcast at all.
		executor.shutdownNow();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent){
		return null;
	}
}
