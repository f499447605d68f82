/*
 * Starts the game from no save and checks every frame. The first frame must show state -1 with the
 * flash menu. Once state 0 is reached, the main menu must stay up while the wheel's x rises by
 * more than 1 before stateTime reaches 1.5.
 */
package net.brateto.hardbike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The splash gives way to the main menu, with the bike riding by itself behind it. */
public class GameStartTest extends GameProbe {
	@Test
	public void splashThenMainMenuWithRidingBike() throws Throwable {
		deleteSave();
		final float[] x = {0, 0};
		final boolean[] rode = {false};
		play(FRAMES, (screen, frame) -> {
			settled(screen, frame);
			if (frame == 1) {
				assertEquals(-1, screen.state);
				assertEquals(MenuState.MENU_FLASH, menu(screen));
			}
			if (screen.state != 0) return true;
			assertEquals(MenuState.MENU_MAIN, menu(screen));
			// x[0] is overwritten on every frame where entered holds, so the gain is measured from
			// the last such frame.
			if (entered) x[0] = wheelX(screen);
			x[1] = Math.max(x[1], wheelX(screen));
			rode[0] = stateTime >= 1.5f;
			return !rode[0];
		});
		assertTrue("the menu never came", rode[0]);
		assertTrue("the wheel went from " + x[0] + " to at most " + x[1], x[1] > x[0] + 1);
	}
}
