// Stand-in for Play Games' GamesStatusCodes (play-services-games is not served here).
package com.google.android.gms.games;

/**
 * Status codes of Games results.
 */
public final class GamesStatusCodes {
	public static final int STATUS_OK = 0;

	private GamesStatusCodes() {
	}
}
