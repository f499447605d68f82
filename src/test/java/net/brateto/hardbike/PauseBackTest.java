/*
 * Plays one scripted session as a state machine in phase, advanced from the per-frame callback. It
 * goes through pause and resume in the menu, a short ride, a pause, a resume with the READY
 * countdown, ESC to the main menu, and BACK to quit. lastFrame and backFrame show afterwards
 * whether play went on after BACK.
 */
package net.brateto.hardbike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.badlogic.gdx.Input.Keys;

/**
 * Pausing a race freezes it and resuming it counts READY down before the bike moves again
 * (no countdown when resuming the menu); ESC leaves the race for the main menu, BACK there quits.
 */
public class PauseBackTest extends GameProbe {
	/**
	 * mark counts riding frames in case 1 and then holds the frame of the pause; x is the wheel's
	 * position at the pause, checked unchanged through case 3.
	 */
	int phase, mark, backFrame, lastFrame;
	float x;

	@Test
	public void pauseResumeCountdownThenBackToMenuAndQuit() throws Throwable {
		deleteSave();
		play(FRAMES, (s, f) -> {
			lastFrame = f;
			int t = settled(s, f);
			if (f == 1) s.gameStatic.practiceCompleted = true;
			// Read before the switch, so case 3 tests the timer as it stood when this frame's
			// callback began.
			float ready = (Float) field(s, "readyTimer");
			switch (phase) {
			case 0: // main menu: pause and resume give no countdown, then Play
				if (s.state != 0 || t < 0) break;
				s.pause();
				s.resume();
				// -1 means no countdown was started by the resume in the menu.
				assertEquals(-1, (Float) field(s, "readyTimer"), 0);
				tap(640, 444);
				phase++;
				break;
			case 1: // ride a little, then pause
				assertEquals(1, s.state);
				if ((Boolean) field(s, "fadingIn")) break;
				heldKeys.add(Keys.RIGHT);
				// RIGHT is held for four riding frames, so the wheel has moved before the pause
				// and the frozen checks compare a real position.
				if (++mark < 4) break;
				heldKeys.clear();
				s.pause();
				x = wheelX(s);
				mark = f;
				phase++;
				break;
			case 2: // paused: nothing moves; then resume
				assertEquals(x, wheelX(s), 0);
				if (f < mark + 5) break;
				s.resume();
				assertEquals(6, (Float) field(s, "readyTimer"), 0);
				phase++;
				break;
			case 3: // READY counts down with the world held, shortened once seen running
				assertEquals(x, wheelX(s), 0);
				assertTrue(ready < 6);
				if (f > mark + 10 && ready > 0.1f) setField(s, "readyTimer", 0.1f);
				if (ready <= 0) phase++;
				break;
			case 4: // the race goes on; ESC leaves it
				assertEquals(1, s.state);
				// Waits until the wheel has moved from the paused position, which shows the race
				// resumed, before pressing ESC.
				if (wheelX(s) == x) break;
				press(Keys.ESCAPE);
				assertEquals(0, s.state);
				assertEquals(MenuState.MENU_MAIN, menu(s));
				phase++;
				break;
			case 5: // BACK in the main menu quits
				if (t < 0) break;
				press(Keys.BACK);
				backFrame = f;
				phase++;
				break;
			}
			return true;
		});
		assertEquals(6, phase);
		// BACK must end play within one frame of the press.
		assertTrue("ran on from frame " + backFrame + " to " + lastFrame, lastFrame <= backFrame + 1);
	}
}
