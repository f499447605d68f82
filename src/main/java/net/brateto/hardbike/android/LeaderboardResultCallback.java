package net.brateto.hardbike.android;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.leaderboard.Leaderboards;

final class LeaderboardResultCallback implements ResultCallback {
	/**
	 * The launcher that requested the score.
	 */
	final AndroidLauncher androidLauncher;

	/** The identifier for the leaderboard's score. */
    private final int requestId;

	/**
	 * Create the callback for the given launcher and leaderboard.
	 *
	 * @param androidLauncher The launcher that requested the score.
	 * @param requestId       The string resource of the leaderboard.
	 */
	LeaderboardResultCallback(AndroidLauncher androidLauncher, int requestId) {
		this.androidLauncher = androidLauncher;
		this.requestId = requestId;
	}

	@Override
	public final void onResult(Result r) {
	    Leaderboards.LoadScoresResult result = (Leaderboards.LoadScoresResult) r;
	    if (result != null && result.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK) {
	        // With no scores the texts stay unchanged.
	        if (result.getScores().getCount() > 0) {
	            String score = result.getScores().get(0).getDisplayScore();
	            	// Only the two known leaderboard ids update a text; any other id is ignored.
	            	if (requestId == R.string.leaderboard_best_distance) {
	            		androidLauncher.bestDistanceText = score;
	            	}
	            	if (requestId == R.string.leaderboard_best_time) {
	            		androidLauncher.bestTimeText = score;
	            	}
		            // Marked only after a successful, non-empty load, so failures can be retried
		            // without waiting the 5 minutes.
		            if (androidLauncher.outbox != null) {
		            	androidLauncher.outbox.bestWorldReceived();
		            }
	            }
	        }
	    // Released on every non-null result, including errors and empty results.
	    if (result != null) {
	        result.release();
	    }
	}
}
