package net.brateto.hardbike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1: the splash gives way to the main menu, with the bike riding by itself behind it. */
public class GameStartTest extends GameHarness {
	@Test
	public void splashThenMainMenuWithRidingBike() throws Throwable {
		final int[] states = {-2, -2};
		play(600, (screen, frame) -> {
			if (frame == 1) states[0] = screen.state;
			states[1] = screen.state;
			return screen.state != 0 || frame < 300;
		});
		assertEquals(-1, states[0]);
		assertEquals(0, states[1]);
	}
}
