/*
 * Runs the game from a fresh save and steps through four mode taps on the main menu. On each
 * settled menu frame it checks the mode flag, the loaded map and which best text is selected, and
 * then taps the next button.
 */
package net.brateto.hardbike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.badlogic.gdx.maps.tiled.TiledMap;

/**
 * ModeTime, ModeDistance and buttonMode on the main menu load the time or distance map and
 * gray out the other mode's best text; tapping the mode already chosen starts its race.
 */
public class GameModeTest extends GameProbe {
	static final int[] MODE_DISTANCE = {396, 219}, BUTTON_MODE = {640, 219}, MODE_TIME = {884, 219};

	@Test
	public void modeButtonsSwitchMapAndBestTexts() throws Throwable {
		deleteSave();
		final boolean[] raced = {false};
		play(FRAMES, (s, f) -> {
			int t = settled(s, f);
			if (f == 1) s.gameStatic.practiceCompleted = true;
			if (s.state == 1) {
				raced[0] = true;
				assertTrue(s.gameStatic.isTimeMode);
				assertFalse(s.practiceActive);
				return false;
			}
			// Only settled frames in the menu state take part.
			if (s.state != 0 || t < 0) return true;
			// each tap acts at once; the menu is drawn with the new mode before the next check
			boolean time = t == 1 || t == 3;
			assertMode(s, time);
			int[] button = t == 0 ? MODE_TIME : t == 1 ? MODE_DISTANCE : t == 2 ? BUTTON_MODE : MODE_TIME;
			tap(button[0], button[1]);
			return true;
		});
		assertTrue("ModeTime in time mode did not start the race", raced[0]);
	}

	private static void assertMode(GameScreen s, boolean time) throws Exception {
		assertEquals(time, s.gameStatic.isTimeMode);
		// The map must be the very object the asset manager holds, not an equal copy.
		TiledMap map = GameAssets.getInstance().get(time ? "maps/mapTime.bin" : "maps/mapDistance.bin", TiledMap.class);
		assertSame(map, field(s, "levelMap"));
		// the other mode's best text is grayed out
		assertEquals(!time, slot(s, "besttime").selected);
		assertEquals(time, slot(s, "bestdistance").selected);
	}
}
