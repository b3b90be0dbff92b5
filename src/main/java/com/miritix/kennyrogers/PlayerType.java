package com.miritix.kennyrogers;

/**
 * How the player gets a remote track: STREAM plays it straight from its URL.
 */
public enum PlayerType {
	/**
	 * The only value, so every remote track is played from its URL.
	 */
	STREAM
}
