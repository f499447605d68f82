/*
 * Posted by AndroidLauncher.showLeaderboards to run on the UI thread. It opens the leaderboards
 * screen at once when gameHelper.b() is true and sign-in has not failed; otherwise it sets
 * openLeaderboardsOnSignIn so that the launcher's b() opens the screen later.
 */
package net.brateto.hardbike.android;

import android.app.Activity;

import com.google.android.gms.games.Games;

final class ShowLeaderboardsTask implements Runnable {
	/**
	 * The launcher this task acts on.
	 */
	final AndroidLauncher androidLauncher;

	/**
	 * Create the task for the given launcher.
	 *
	 * @param androidLauncher The launcher this task acts on.
	 */
	ShowLeaderboardsTask(AndroidLauncher androidLauncher) {
		this.androidLauncher = androidLauncher;
	}

	@Override
	public final void run() {
        if (androidLauncher.gameHelper.b() && !androidLauncher.signInFailed) {
            androidLauncher.openLeaderboardsOnSignIn = false;
            // Set so the launcher's onStart takes the awaiting path when the screen returns.
            androidLauncher.awaitingGamesUi = true;
            androidLauncher.startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(androidLauncher.gameHelper.a()), androidLauncher.RC_REQUEST_LEADERBOARD);
        } else {
        	androidLauncher.openLeaderboardsOnSignIn = true;
        	if (androidLauncher.signInFailed) {
        		// After a failed sign-in, b(true) is set before a(this) is called again, unlike
        		// the menu's leaderboard item.
        		androidLauncher.gameHelper.b(true);
    			androidLauncher.gameHelper.a((Activity) androidLauncher);
    		} else {
    			androidLauncher.gameHelper.h();
    		}
        }
	}
}
