/*
 * Drives the real game through three distance runs with a per-frame step that switches on
 * GameScreen.state: the menu (0) starts a race, racing (1) applies the current run's input, and
 * the result (3) is checked on entry and then left by that run's retry method. The fields runs,
 * racingFrames, best and startDistance carry state across frames and runs. checkResult advances
 * runs, so the menu frame that follows the third result ends the test.
 */
package net.brateto.hardbike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.utils.ScreenUtils;

import net.brateto.util.MeasureUtil;

/**
 * Play, ride (right third of the screen, then LEFT, then RIGHT), crash, the distance result
 * with distance, best and new best; retry by a tap outside the buttons, then by UP; Exit to the
 * main menu. The race is drawn: the frame shows the wheel where its body is.
 */
public class DistanceRaceTest extends GameProbe {
	int runs, racingFrames;
	/**
	 * startDistance is NaN between runs; the first racing frame of each run records it.
	 */
	float best, startDistance = Float.NaN;

	@Test
	public void rideCrashResultRetryExit() throws Throwable {
		deleteSave();
		final boolean[] exited = {false};
		play(FRAMES, (s, f) -> {
			int t = settled(s, f);
			// Marking practice as done on the first frame keeps the races out of practice, which
			// the racing branch asserts.
			if (f == 1) s.gameStatic.practiceCompleted = true;
			switch (s.state) {
			case -1:
				break;
			case 0:
				// runs reaches 3 when the third result is checked, and that result's Exit tap
				// leads here.
				if (runs == 3) {
					assertEquals(MenuState.MENU_MAIN, menu(s));
					exited[0] = true;
					return false;
				}
				// Taps once, on the first settled frame of the menu.
				if (t == 0) tap(640, 444);
				break;
			case 1:
				assertFalse(s.practiceActive);
				// No input is given until the fade-in ends.
				if ((Boolean) field(s, "fadingIn")) break;
				// The wheel pixel is checked once, on the fifth racing frame of the first run,
				// when the race has been drawn.
				if (runs == 0 && ++racingFrames == 5) checkWheelDrawn(s);
				// the level is rebuilt for every run: the rider starts at 0 m
				if (Float.isNaN(startDistance)) startDistance = s.distance;
				// Run 0 holds a finger at x 1200, inside the right third of the 1280-wide window;
				// run 1 holds LEFT and run 2 holds RIGHT.
				if (runs == 0) fingerX = 1200;
				else heldKeys.add(runs == 1 ? Keys.LEFT : Keys.RIGHT);
				break;
			case 3:
				// entered is true only on the first frame in state 3, so each result is checked
				// once.
				if (entered) checkResult(s);
				if (t == 0) {
					// runs has already been incremented, so the first result is retried by a tap
					// near the top edge, the second by UP, and the third is left by a tap on Exit.
					if (runs == 1) tap(640, 32);
					else if (runs == 2) press(Keys.UP);
					else tap(340, 482);
					// Taps and presses act at once, so a retry must already be back in the racing
					// state on the same frame.
					if (runs < 3) assertEquals(1, s.state);
				}
				break;
			default:
				throw new AssertionError("state " + s.state);
			}
			return true;
		});
		assertTrue("not back in the main menu after " + runs + " runs", exited[0]);
	}

	/** The drawn frame holds the wheel's dark grey half a radius below its centre. */
	private void checkWheelDrawn(GameScreen s) throws Exception {
		Body wheel = (Body) field(s, "wheelBody");
		// Half the radius of the wheel's first fixture, measured down from the world centre.
		float below = wheel.getFixtureList().first().getShape().getRadius() / 2;
		Vector3 p = ((Camera) field(s, "camera")).project(new Vector3(wheel.getWorldCenter().x, wheel.getWorldCenter().y - below, 0));
		// project gives screen coordinates with y counted from the bottom, the same origin as the
		// frame buffer read, so no flip is needed.
		byte[] rgba = ScreenUtils.getFrameBufferPixels((int) p.x, (int) p.y, 1, 1, false);
		// Red, green and blue must each be within 24 of 32; & 0xff reads the byte as unsigned.
		for (int i = 0; i < 3; i++) assertEquals("wheel not drawn", 32, rgba[i] & 0xff, 24);
	}

	private void checkResult(GameScreen s) throws Exception {
		// Releases the finger and the keys so the next run starts with no input.
		fingerX = -1;
		heldKeys.clear();
		runs++;
		// Every run must have started within 0.1 m of 0.
		assertEquals(0, startDistance, 0.1f);
		startDistance = Float.NaN;
		float d = s.distance;
		// After the increment, runs == 2 is the LEFT run, which must end behind the start.
		if (runs == 2) assertTrue("rode left to " + d, d < 0);
		else assertTrue("rode right to " + d, d > 0.3f);
		// newBest is expected exactly when this run beats the earlier best; best starts at 0, so
		// the first rightward run always counts as new.
		assertEquals(d > best, s.newBest);
		best = Math.max(best, d);
		assertEquals(best, s.gameStatic.lastBestDistance, 0);
		assertEquals(MenuState.MENU_OVER_DISTANCE, menu(s));
		assertEquals(MeasureUtil.formatMeters(d), text(s, "distance"));
		// The last-best text is the best value truncated to centimetres, the same arithmetic as
		// formatMeters.
		assertEquals((int) (best * 100) / 100f + "m", text(s, "lastbest"));
		if (s.newBest) assertNotNull(text(s, "newbest"));
		else assertNull(text(s, "newbest"));
	}
}
