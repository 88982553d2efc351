/*
 * Holds one cache entry's state in public fields that are changed in place; a new or empty() item
 * has an empty file name, READY status, value 0 and downloaded false.
 */
package com.priratra.djbarbiegirltiktok.terbaruoffline;

/**
 * One entry of an AudioCacheMap: the cached file's name in the map's directory, its status, an int
 * value the caller keeps with it, and whether the file has been downloaded.
 */
public class CacheItem {
	public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	public String fileName = "";
	public Status status = Status.READY;
	public int value;
	public boolean downloaded;

	public static CacheItem empty(){
		return new CacheItem();
	}
}
