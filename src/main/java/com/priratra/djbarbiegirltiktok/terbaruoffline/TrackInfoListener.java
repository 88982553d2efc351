/*
 * TrackLoader.readInfo calls this on the main thread.
 */
package com.priratra.djbarbiegirltiktok.terbaruoffline;

public interface TrackInfoListener {
	/**
	 * Gets null when the track's file carries no info.
	 */
	void onTrackInfo(TrackInfo trackInfo);
}
