// Stand-in for Play Games' Games entry point (play-services-games is not served here). The
// services keep everything in memory: no network, no real sign-in.
package com.google.android.gms.games;

import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;

/**
 * The Games services.
 */
public final class Games {
	/**
	 * Concrete in-memory objects, where the real fields are typed as interfaces.
	 */
	public static final Leaderboards Leaderboards = new Leaderboards();
	public static final Achievements Achievements = new Achievements();

	private Games() {
	}
}
