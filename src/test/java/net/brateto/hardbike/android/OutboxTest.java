/*
 * Exercises Outbox without Android: updateLeaderboards keeps the better score of each kind, and
 * updateArchievements sets the reached distance flags, which are read back as a five-character
 * string.
 */
package net.brateto.hardbike.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Outbox rules: which score is kept, which achievements a distance reaches. */
public class OutboxTest {
	@Test
	public void keepsTheLowerTimeAndTheHigherDistance() {
		Outbox o = new Outbox();
		assertTrue(o.isEmpty());
		// Times keep the lowest seen (42.5 beats 50, then 40 beats 42.5); distances keep the
		// highest (300 beats 200, then 301 beats 300).
		o.updateLeaderboards(true, 42.5f);
		o.updateLeaderboards(true, 50f);
		assertEquals(42.5f, o.scoreTime, 0);
		o.updateLeaderboards(true, 40f);
		assertEquals(40f, o.scoreTime, 0);
		o.updateLeaderboards(false, 300f);
		o.updateLeaderboards(false, 200f);
		assertEquals(300f, o.scoreDistance, 0);
		o.updateLeaderboards(false, 301f);
		assertEquals(301f, o.scoreDistance, 0);
		assertFalse(o.isEmpty());
	}

	@Test
	public void eachAchievementStartsAtItsDistanceAndBringsTheLowerOnes() {
		float[] at = {100, 200, 500, 1000, 2000};
		for (int i = 0; i < at.length; i++) {
			Outbox o = new Outbox();
			o.updateArchievements(at[i] - 0.01f);
			// Just under a mark only the lower flags are set, and at the mark its own flag joins
			// them. For 500 (i = 2), 499.99 gives 00011 and 500 gives 00111.
			assertEquals("00000".substring(i) + "11111".substring(5 - i), flags(o));
			o.updateArchievements(at[i]);
			assertEquals("00000".substring(i + 1) + "11111".substring(4 - i), flags(o));
		}
	}

	/** 2000, 1000, 500, 200, 100 as 0/1. */
	static String flags(Outbox o) {
		return "" + b(o.score2000) + b(o.score1000) + b(o.score500) + b(o.score200) + b(o.score100);
	}

	static int b(boolean flag) {
		return flag ? 1 : 0;
	}
}
