/*
 * Load outcomes include FRESH, STALE and NOT_FOUND; expanding and saving have running, done and
 * error states.
 */
package com.priratra.djbarbiegirltiktok.terbaruoffline;

/**
 * The status a PlaylistManager stores for its last action. The names are stored, so they must not
 * change.
 */
public enum PlaylistStatus {
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
