/*
 * Checks on a bare GameStatic that resetCheckPoint clears the checkpoint, its saved time,
 * lastPercent and the time-mode play count. The distance-mode and total counts, both bests and
 * timeModeCompleted must survive it.
 */
package net.brateto.hardbike;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The checkpoint rules of the save that the time race and its menus rest on. */
public class GameStaticTest {

	@Test
	public void resetCheckPointClearsProgressAndKeepsBests() {
		GameStatic s = new GameStatic();
		s.updateNewCheckPoint(3, 41.5f);
		assertEquals(3, s.lastCheckPoint);
		assertEquals(41.5f, s.currentTimeAtCheckPoint, 0f);
		s.lastPercent = 0.6f;
		s.gamePlayedTimeMode = 4;
		s.gamePlayedDistanceMode = 5;
		s.gamePlayedTotal = 9;
		s.lastBestTime = 80f;
		s.lastBestDistance = 120f;
		s.timeModeCompleted = true;

		// Every field is set to a non-zero value first, so a reset that touched the wrong field
		// would change a value and fail.
		s.resetCheckPoint();

		assertEquals(0, s.lastCheckPoint);
		assertEquals(0f, s.currentTimeAtCheckPoint, 0f);
		assertEquals(0f, s.lastPercent, 0f);
		assertEquals(0, s.gamePlayedTimeMode);
		assertEquals(5, s.gamePlayedDistanceMode);
		assertEquals(9, s.gamePlayedTotal);
		assertEquals(80f, s.lastBestTime, 0f);
		assertEquals(120f, s.lastBestDistance, 0f);
		assertEquals(true, s.timeModeCompleted);
	}
}
