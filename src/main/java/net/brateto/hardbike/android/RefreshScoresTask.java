package net.brateto.hardbike.android;

final class RefreshScoresTask implements Runnable {
	/**
	 * The launcher this task acts on.
	 */
	final AndroidLauncher androidLauncher;

	/**
	 * Create the task for the given launcher.
	 *
	 * @param androidLauncher The launcher this task acts on.
	 */
	RefreshScoresTask(AndroidLauncher androidLauncher) {
		this.androidLauncher = androidLauncher;
	}

	@Override
	public final void run() {
		// A failed sign-in takes precedence over the signed-in check.
		if (androidLauncher.signInFailed) {
			androidLauncher.bestTimeText = "Not sign in";
			androidLauncher.bestDistanceText = "Not sign in";
        } else {
        	if (androidLauncher.gameHelper.b()) {
    			// World scores are reloaded at most once per 5 minutes after a successful load.
    			if (androidLauncher.outbox != null && androidLauncher.outbox.allowRequesWorldScore()) {
                	androidLauncher.loadBestScore(R.string.leaderboard_best_distance);
        		    androidLauncher.loadBestScore(R.string.leaderboard_best_time);
    			}
            } else {
            	androidLauncher.bestTimeText = "Not sign in";
        		androidLauncher.bestDistanceText = "Not sign in";
            }
        }
	}
}
