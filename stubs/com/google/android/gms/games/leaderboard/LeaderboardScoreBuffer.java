// Stand-in for Play Games' LeaderboardScoreBuffer (play-services-games is not served here). In
// memory: holds at most the one top score.
package com.google.android.gms.games.leaderboard;

/**
 * The scores of a load: empty, or the leaderboard's top score.
 */
public final class LeaderboardScoreBuffer {
	private final LeaderboardScore score;

	/** @param score the top score, or null for an empty buffer. */
	LeaderboardScoreBuffer(LeaderboardScore score) {
		this.score = score;
	}

	public int getCount() {
		return score == null ? 0 : 1;
	}

	/** The score at index 0, the only one. */
	public LeaderboardScore get(int index) {
		// Any index gives this score, unlike the real buffer's entry per index.
		return score;
	}
}
