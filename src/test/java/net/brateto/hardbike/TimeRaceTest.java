/*
 * One race on the time map is scripted through a phase counter, advanced at the end of the frame
 * callback, with since marking the frame each phase began. Thirty frames into a phase the start is
 * measured, and after that ride steers. Positions, times and menus go into at, end and menus and
 * are asserted after play returns. The texts drawn during the last ride are scanned for the bar's
 * percent and race clock. ride and wheelCentre are static so PracticeTest can reuse them.
 */
package net.brateto.hardbike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.utils.IntSet;

import net.brateto.util.MeasureUtil;

/**
 * The time race on maps/mapTime.bin. A player whose progress stands at checkpoint 2 rides
 * past checkpoint 3, crashes, retries from checkpoint 3 at the time saved there and rides through
 * the last checkpoint, which finishes the race with a new best time.
 */
public class TimeRaceTest extends GameProbe {
	/** Holds the arrow keys of a simple rider that leans toward a slow forward speed. */
	static void ride(GameScreen s, IntSet keys) throws Exception {
		Body wheel = (Body) field(s, "wheelBody");
		Body frame = (Body) field(s, "frameBody");
		float vx = wheel.getLinearVelocity().x;
		// The target frame angle in degrees follows the shortfall from a speed of 2: vx 0 gives
		// -12, clamped to -10; vx 2 gives 0; vx 4 gives 12.
		float wanted = MathUtils.clamp(-6f * (2f - vx), -10f, 15f);
		// The angle error in degrees, with the angle looked ahead by 0.1 s of angular velocity;
		// within 2 degrees of the target no key is held.
		float u = MathUtils.radiansToDegrees * (frame.getAngle() + 0.1f * frame.getAngularVelocity()) - wanted;
		if (u > 2) {
			keys.add(Keys.LEFT);
			if (vx > 0.5f) keys.add(Keys.RIGHT);
		}
		else if (u < -2) keys.add(Keys.RIGHT);
	}

	static float wheelCentre(GameScreen s) throws Exception {
		return ((Body) field(s, "wheelBody")).getWorldCenter().x;
	}

	@Test
	public void checkPointCrashRetryAndFinish() throws Throwable {
		deleteSave();
		final int[] phase = {0}, since = {0}, retries = {0};
		final float[] at = new float[8], end = new float[4];
		final Object[] menus = new Object[2];
		final List<String> bar = new ArrayList<String>(), result = new ArrayList<String>();
		play(6000, (s, frame) -> {
			heldKeys.clear();
			// settled is true only on the 30th frame of a phase and riding on every frame after
			// it, so each start is measured once.
			boolean settled = frame - since[0] == 30, riding = frame - since[0] > 30;
			switch (phase[0]) {
			case 0: // main menu: the time map; the saved progress is checkpoint 2 at 100 s
				if (s.state != 0) return true;
				DrawnText.record();
				tap(884, 219);
				// Stores the checkpoint count only if ModeTime switched to time mode; otherwise -1
				// fails the first assert.
				at[0] = s.gameStatic.isTimeMode ? s.checkPoints.size : -1;
				s.gameStatic.lastCheckPoint = 2;
				s.gameStatic.currentTimeAtCheckPoint = 100;
				tap(640, 444);
				break;
			case 1: // starts at checkpoint 2 at its time, rides past checkpoint 3
				if (settled) {
					// Distance from checkpoint 2's x; zero within 0.05 means the race started
					// there.
					at[1] = wheelCentre(s) - s.checkPoints.get(2).x;
					at[2] = s.raceTime;
				}
				if (riding) ride(s, heldKeys);
				if (s.state == 1 && s.gameStatic.lastCheckPoint == 3) {
					// Zero when reaching checkpoint 3 stored the race time as the checkpoint time;
					// at[4] keeps that time for the retry check.
					at[3] = s.gameStatic.currentTimeAtCheckPoint - s.raceTime;
					at[4] = s.raceTime;
					break;
				}
				// State 2 is the fall screen here; the retry goes back to checkpoint 2 and phase 1
				// continues.
				if (s.state == 2) tap(640, 32); // fell before checkpoint 3: retry from checkpoint 2
				return true;
			case 2: // then falls on purpose
				heldKeys.add(Keys.LEFT);
				if (s.state != 2) return true;
				menus[0] = menu(s);
				tap(640, 32); // retry: a tap outside the buttons
				break;
			case 3: // back at checkpoint 3 at the time saved there; rides to the finish
				if (settled) {
					at[5] = wheelCentre(s) - s.checkPoints.get(3).x;
					at[6] = s.raceTime;
					DrawnText.texts.clear();
				}
				if (riding) {
					ride(s, heldKeys);
					bar.addAll(DrawnText.texts);
				}
				// Up to five retries after a fall; since is reset so the start is measured again
				// 30 frames later.
				if (riding && s.state == 2 && retries[0]++ < 5) {
					tap(640, 32);
					since[0] = frame;
				}
				// Stays in this phase while riding or fallen; any other state, the finished race,
				// falls through to advance.
				if (!riding || s.state == 1 || s.state == 2) return true;
				break;
			default: // the result menu of the finished race
				// Ten frames for the result menu to draw; texts from before then are dropped.
				if (frame - since[0] < 10) {
					DrawnText.texts.clear();
					return true;
				}
				menus[1] = menu(s);
				result.addAll(DrawnText.texts);
				at[7] = s.state;
				end[0] = s.raceTime;
				end[1] = s.gameStatic.lastBestTime;
				end[2] = s.gameStatic.lastCheckPoint;
				end[3] = s.newBest ? 1 : 0;
				return false;
			}
			// Reached only through break: clears this frame's texts and starts the next phase,
			// whose frame count begins now.
			DrawnText.texts.clear();
			phase[0]++;
			since[0] = frame;
			return true;
		});
		assertEquals("checkpoints wheel_0..wheel_4", 5, at[0], 0);
		assertEquals("starts at the saved checkpoint", 0, at[1], 0.05f);
		assertEquals("at the time saved there", 100, at[2], 0);
		assertEquals("passing checkpoint 3 saves the race time", 0, at[3], 0);
		assertEquals(MenuState.MENU_OVER_TIME, menus[0]);
		assertEquals("the retry starts at checkpoint 3", 0, at[5], 0.05f);
		assertEquals("at the time saved there", at[4], at[6], 0);
		assertEquals(4, at[7], 0);
		assertEquals(MenuState.MENU_COMPLETE_TIME, menus[1]);
		assertTrue(end[0] > at[4]);
		assertEquals("best time", end[0], end[1], 0);
		assertEquals("checkpoints reset", 0, end[2], 0);
		assertEquals("new best", 1, end[3], 0);
		assertTrue(result.contains(MeasureUtil.formatTime(end[0])));
		assertTrue(result.contains("New best!"));
		int percent = -1;
		boolean clock = false;
		for (String t : bar) {
			// Keeps the highest percentage drawn during the last ride, reached near the finish.
			if (t.matches("\\d+%")) percent = Math.max(percent, Integer.parseInt(t.substring(0, t.length() - 1)));
			// A clock counts only if its time is past at[4], the time restored at checkpoint 3, so
			// it shows the running race time.
			clock |= t.matches(" \\d+:\\d\\d\\.\\d\\d ") && MeasureUtil.parseSeconds(t) > at[4];
		}
		assertEquals("the bar's percent, capped below 100", 99, percent);
		assertTrue("the race time above the bar", clock);
	}
}
