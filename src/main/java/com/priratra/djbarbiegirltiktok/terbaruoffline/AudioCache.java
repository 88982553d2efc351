/*
 * Holds only the callback a cache map uses to report each item's new status.
 */
package com.priratra.djbarbiegirltiktok.terbaruoffline;

/**
 * An offline cache of audio files, keyed by the URI each file was downloaded from.
 */
public interface AudioCache {
	interface StatusListener {
		void onStatusChanged(String fromUri, CacheItem.Status status);
	}
}
