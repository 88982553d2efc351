/*
 * Keeps items in a LinkedHashMap in insertion order, so the first entry is always the oldest and
 * trimming works from the front. Every setter goes through obtain, which creates a missing item
 * and may then evict old ones, deleting their files on external storage and reporting each
 * deletion to deleteListener. Only setStatus also notifies statusListener. read and write convert
 * the whole map to and from its file, and item lookup, creation, merging and writing all lock on
 * the map object itself.
 */
package com.priratra.djbarbiegirltiktok.terbaruoffline;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of one cache file, keyed by track URI, oldest first. The file itself is a text file in
 * the app's files dir, one item a line: uri, file name, status, value and downloaded, tab separated.
 */
public class AudioCacheMap {
	public interface DeleteListener {
		void onDeleted(String fromUri, String toPath, boolean success);
	}

	/**
	 * With a maxSize of zero, any item obtain adds is evicted again by trim in the same call, so
	 * this map stays empty.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	public AudioCache.StatusListener statusListener;
	public DeleteListener deleteListener;

	private final int maxSize;
	/**
	 * Insertion order only: putting a key that is already present, as mergeFrom and read can,
	 * keeps its old position.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

	public AudioCacheMap(int maxSize, DeleteListener deleteListener){
		this.maxSize = maxSize;
		this.deleteListener = deleteListener;
	}

	/**
	 * Builds a new map with no listeners and puts lines in file order, so the first line becomes
	 * the oldest item. maxSize is not applied while reading, so a longer file loads in full until
	 * the next obtain or merge trims it.
	 */
	public static AudioCacheMap read(Context context, String filename, int maxSize) throws IOException {
		AudioCacheMap map = new AudioCacheMap(maxSize, null);
		try(BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"))){
			String line;
			while((line = reader.readLine()) != null){
				// The -1 limit keeps trailing empty fields instead of dropping them, so the count
				// check sees every tab.
				String[] fields = line.split("\t", -1);
				// One malformed line fails the whole read, and no partial map is returned.
				if(fields.length < 5) throw new IOException("Bad cache line: " + line);
				CacheItem item = new CacheItem();
				item.fileName = fields[1];
				// valueOf and parseInt throw IllegalArgumentException subclasses on a bad status
				// name or number, which the catch below turns into an IOException; parseBoolean
				// never throws and reads anything but "true", in any case, as false.
				item.status = CacheItem.Status.valueOf(fields[2]);
				item.value = Integer.parseInt(fields[3]);
				item.downloaded = Boolean.parseBoolean(fields[4]);
				map.items.put(fields[0], item);
			}
		} catch(IllegalArgumentException e){
			throw new IOException(e);
		}
		return map;
	}

	/**
	 * Rewrites the whole file in MODE_PRIVATE while holding the map's lock, so no item changes
	 * mid-write. Fields are joined unescaped, so URIs and file names must hold no tab or newline.
	 */
	public synchronized void write(Context context, String filename) throws IOException {
		try(Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8")){
			for(Map.Entry<String, CacheItem> entry : items.entrySet()){
				CacheItem item = entry.getValue();
				writer.write(entry.getKey() + "\t" + item.fileName + "\t" + item.status.name() + "\t" + item.value + "\t" + item.downloaded + "\n");
			}
		}
	}

	/**
	 * Takes in every item of the other map; where both hold a URI, the other map's item wins.
	 */
	public synchronized void mergeFrom(AudioCacheMap other){
		synchronized(other){
			// Items are copied by reference, so afterwards both maps share the same CacheItem
			// objects.
			items.putAll(other.items);
		}
		// Example with maxSize 3: this map holds a and b, other holds b, c and d; b keeps its slot
		// with other's item, giving a, b, c, d, and trim then drops a.
		trim();
	}

	private synchronized CacheItem obtain(String fromUri){
		CacheItem item = items.get(fromUri);
		if(item == null){
			item = new CacheItem();
			items.put(fromUri, item);
			// The new item sits last, so it is evicted here only when maxSize is zero.
			trim();
		}
		return item;
	}

	/**
	 * Drops the oldest items past maxSize and deletes their downloaded files.
	 */
	private void trim(){
		Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
		// hasNext ends the loop even if maxSize is negative and the map can never get small
		// enough.
		while(items.size() > maxSize && iterator.hasNext()){
			Map.Entry<String, CacheItem> oldest = iterator.next();
			iterator.remove();
			// Only downloaded items with a recorded name own a file; other evicted items go
			// without any deleteListener call.
			if(oldest.getValue().downloaded && oldest.getValue().fileName.length() > 0){
				File file = new File(getDirectory(), oldest.getValue().fileName);
				// A file that is already gone counts as deleted; success is false only when the
				// file exists and delete fails.
				boolean success = !file.exists() || file.delete();
				// Runs inside the map's lock, on whichever thread's obtain or mergeFrom caused the
				// eviction.
				if(deleteListener != null) deleteListener.onDeleted(oldest.getKey(), file.getAbsolutePath(), success);
			}
		}
	}

	/**
	 * Not synchronized itself: the status is written through obtain's item, and the listener is
	 * then called outside the lock with the status passed in.
	 */
	public void setStatus(String fromUri, CacheItem.Status status){
		obtain(fromUri).status = status;
		if(statusListener != null) statusListener.onStatusChanged(fromUri, status);
	}

	public void setValueAndStatus(String fromUri, int value, CacheItem.Status status){
		// The value is written first, so a status listener reading the item already sees it.
		obtain(fromUri).value = value;
		setStatus(fromUri, status);
	}

	public void setValue(String fromUri, int value){
		obtain(fromUri).value = value;
	}

	public void setDownloaded(String fromUri, boolean downloaded){
		obtain(fromUri).downloaded = downloaded;
	}

	public void setFileName(String fromUri, String fileName){
		obtain(fromUri).fileName = fileName;
	}

	public synchronized boolean contains(String fromUri){
		return items.containsKey(fromUri);
	}

	public synchronized CacheItem getItem(String fromUri){
		CacheItem item = items.get(fromUri);
		// A URI that is not held gives CacheItem.empty() instead of null, and the lookup never
		// adds an item.
		return item != null ? item : CacheItem.empty();
	}

	public CacheItem.Status getStatus(String fromUri){
		return getItem(fromUri).status;
	}

	public boolean isDownloaded(String fromUri){
		return getItem(fromUri).downloaded;
	}

	public String getFileName(String fromUri){
		return getItem(fromUri).fileName;
	}

	public String getFilePath(String fromUri){
		String fileName = getFileName(fromUri);
		// An empty file name gives "" rather than the directory's own path.
		if(fileName.length() <= 0) return "";
		return new File(getDirectory(), fileName).getAbsolutePath();
	}

	public String getDirectory(){
		// The public Music folder's AudioCache subfolder, rebuilt on each call; the folder is not
		// created here.
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "AudioCache").getAbsolutePath();
	}

	/**
	 * A name from the URI's last segment that no file in the directory and no item has yet:
	 * "song.mp3", then "song-1.mp3", "song-2.mp3" and so on.
	 */
	public synchronized String newFileName(String fromUri){
		// getLastPathSegment returns null for a URI with no path, which the next line replaces
		// with "track".
		String name = Uri.parse(fromUri).getLastPathSegment();
		if(name == null || name.length() <= 0) name = "track";
		// Every character other than a letter, digit, dot, underscore or hyphen becomes an
		// underscore, e.g. "my song!.mp3" becomes "my_song_.mp3".
		name = name.replaceAll("[^A-Za-z0-9._-]", "_");
		int dot = name.lastIndexOf('.');
		// dot > 0 means a name starting with a dot, such as ".mp3", has no extension, so a clash
		// gives ".mp3-1".
		String base = dot > 0 ? name.substring(0, dot) : name;
		String extension = dot > 0 ? name.substring(dot) : "";
		String candidate = name;
		// Each try is rebuilt from base, so suffixes count up rather than stack. A name counts as
		// taken only once its file exists or setFileName has recorded it on an item.
		for(int n = 1; isUsed(candidate); n++) candidate = base + "-" + n + extension;
		return candidate;
	}

	private boolean isUsed(String fileName){
		// Called under newFileName's lock; an item's name blocks reuse whether or not that item is
		// downloaded.
		if(new File(getDirectory(), fileName).exists()) return true;
		for(CacheItem item : items.values()) if(fileName.equals(item.fileName)) return true;
		return false;
	}
}
