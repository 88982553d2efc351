/*
 * Given to onTrackLoaded; the package-private constructor keeps creation within TrackLoader's
 * package.
 */
package com.priratra.djbarbiegirltiktok.terbaruoffline;

/**
 * A track TrackLoader has opened: the bundled asset AudioService plays.
 */
public class TrackResult {
	public final String assetPath;

	TrackResult(String assetPath) {
		this.assetPath = assetPath;
	}
}
