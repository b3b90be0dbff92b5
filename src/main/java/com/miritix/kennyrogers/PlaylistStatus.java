package com.miritix.kennyrogers;

/**
 * The phase and outcome of a playlist manager's work, kept in its preferences and sent as its
 * broadcasts' STATUS extra.
 */
public enum PlaylistStatus {
	/**
	 * Grouped by phase: loading, then expanding, then saving, each followed by its outcomes.
	 */
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
