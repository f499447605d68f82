// Stand-in for Play Games' GamesActivityResultCodes (play-services-games is not served here).
package com.google.android.gms.games;

/**
 * Result codes of the Games screens.
 */
public final class GamesActivityResultCodes {
	/** The Games screen closed because the client must reconnect. */
	public static final int RESULT_RECONNECT_REQUIRED = 10001;

	private GamesActivityResultCodes() {
	}
}
