// Stand-in for Play Games' Achievements (play-services-games is not served here). In memory: no
// network, no real achievements.
package com.google.android.gms.games.achievement;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Achievement calls. Increments are counted in this process only.
 */
public final class Achievements {
	/** Action of the intent that opens the achievements screen. */
	static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";

	/** Steps reached per achievement id. */
	private final Map<String, Integer> steps = new HashMap<String, Integer>();

	public Achievements() {
	}

	/** A plain intent; nothing real is shown. */
	public Intent getAchievementsIntent(GoogleApiClient client) {
		return new Intent(ACTION_SHOW_ACHIEVEMENTS);
	}

	/** Adds the steps to the achievement. */
	public void increment(GoogleApiClient client, String id, int numSteps) {
		Integer current = steps.get(id);
		// Never capped, while a real achievement stops at its total steps and unlocks.
		steps.put(id, (current == null ? 0 : current) + numSteps);
	}
}
