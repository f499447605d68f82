package net.brateto.hardbike.android;

import net.brateto.util.MeasureUtil;

final class SubmitScoreTask implements Runnable {
	/**
	 * The launcher this task acts on.
	 */
	final AndroidLauncher androidLauncher;

	/**
	 * The score to be saved.
	 */
	private final float scoreValue;

	/**
	 * {@code true} if the score is a time.
	 * {@code false} if the score is a distance.
	 */
	private final boolean timeBased;

	/**
	 * Create the task with the score that needs to be saved.
	 *
	 * @param androidLauncher The launcher this task acts on.
	 * @param score           The score to be saved.
	 * @param time            {@code true} if the score is a time.
	 */
	SubmitScoreTask(AndroidLauncher androidLauncher, float score, boolean time) {
		this.androidLauncher = androidLauncher;
		scoreValue = score;
		timeBased = time;
	}

	@Override
	public final void run() {
        // Non-positive scores are ignored, which keeps them apart from the outbox's -1 sentinel.
        if (scoreValue <= 0) {
            return;
        }
        
        androidLauncher.outbox.updateLeaderboards(timeBased, scoreValue);
        // Only distances count toward achievements.
        if (!timeBased) {
        	androidLauncher.outbox.updateArchievements(scoreValue);
        }
        androidLauncher.uploadPendingScores();
        
        if (timeBased) {
            float lBestTime = MeasureUtil.parseSeconds(androidLauncher.bestTimeText);
            // Replaced only when the shown text parses to a positive value and the new time is
            // lower.
            if (lBestTime > 0 && lBestTime > scoreValue) {
            	androidLauncher.bestTimeText = MeasureUtil.formatTime(scoreValue);
            }
        } else {
            float lBestDistance = MeasureUtil.parseMeters(androidLauncher.bestDistanceText);
            // Replaced only when the shown text parses to a positive value and the new distance is
            // higher.
            if (lBestDistance > 0 && lBestDistance < scoreValue) {
            	androidLauncher.bestDistanceText = MeasureUtil.formatMeters(scoreValue);
            }
        }
    }
}
