// Stand-in for Play Games' LeaderboardScore (play-services-games is not served here). In memory.
package com.google.android.gms.games.leaderboard;

/**
 * One leaderboard score, as shown to players.
 */
public final class LeaderboardScore {
	private final String displayScore;

	LeaderboardScore(String displayScore) {
		this.displayScore = displayScore;
	}

	/** The submitted value / 100 with two decimals, e.g. 12345 gives "123.45". */
	public String getDisplayScore() {
		// The real display format follows the leaderboard's own settings.
		return displayScore;
	}
}
