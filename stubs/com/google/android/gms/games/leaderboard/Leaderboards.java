// Stand-in for Play Games' Leaderboards (play-services-games is not served here). In memory: no
// network, no real leaderboards. The top score of a leaderboard is the last one submitted to it
// (callers submit only improvements).
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Releasable;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;

/**
 * Leaderboard calls, answered from the scores submitted in this process.
 */
public final class Leaderboards {
	/** Action of the intent that opens the leaderboards screen. */
	static final String ACTION_SHOW_LEADERBOARDS = "com.google.android.gms.games.SHOW_LEADERBOARDS";

	/** The last submitted score per leaderboard id. */
	private final Map<String, Long> scores = new HashMap<String, Long>();

	public Leaderboards() {
	}

	/** The result of loadTopScores. */
	public interface LoadScoresResult extends Result, Releasable {
		LeaderboardScoreBuffer getScores();
	}

	/** A plain intent; nothing real is shown. */
	public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
		return new Intent(ACTION_SHOW_LEADERBOARDS);
	}

	/** Keeps the score as the leaderboard's top score. */
	public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
		// Overwrites even with a lower score, whereas the real service keeps each player's best
		// score.
		scores.put(leaderboardId, score);
	}

	/**
	 * Answers at once with STATUS_OK and the leaderboard's top score (none when nothing was
	 * submitted). Span, collection and maxResults do not matter: there is at most one score.
	 */
	public PendingResult<LoadScoresResult> loadTopScores(GoogleApiClient client, String leaderboardId,
			int span, int collection, int maxResults) {
		Long value = scores.get(leaderboardId);
		final LeaderboardScoreBuffer buffer = new LeaderboardScoreBuffer(value == null ? null
				: new LeaderboardScore(String.format(Locale.US, "%.2f", value / 100.0)));
		// Always OK here; the real call can return an error status, for example when not signed
		// in.
		final Status status = new Status(GamesStatusCodes.STATUS_OK);
		return new PendingResult<LoadScoresResult>(new LoadScoresResult() {
			@Override
			public Status getStatus() {
				return status;
			}

			@Override
			public LeaderboardScoreBuffer getScores() {
				return buffer;
			}

			// Empty, while the real release frees the score buffer's data.
			@Override
			public void release() {
			}
		});
	}
}
