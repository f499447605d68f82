/*
 * Three scripted sessions drive the game through GameProbe's taps, keys and fingerX, where LEFT
 * and RIGHT are screen x on either side. The first follows a new player from Play through the
 * prompt and a latched lean to the goal and on to the race. The second forces full speed and a 65
 * degree forward tilt to check the lean prompt. The third checks the practice button and the mode
 * restored after leaving it. Readings go into arrays written by the lambdas and are asserted after
 * play returns.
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

/** The practice run and the rules that start and end it. */
public class PracticeTest extends GameProbe {
	static final int LEFT = 100, RIGHT = 1200;

	/**
	 * A new player's first Play starts practice on the distance map. The left prompt shows before
	 * the first touch; a lean holds the physics until the asked side alone is touched; at the goal
	 * the practice-complete menu shows, and its Play starts the race.
	 */
	@Test
	public void firstPlayOfNewPlayerIsPractice() throws Throwable {
		deleteSave();
		final int[] phase = {0}, since = {0}, retries = {0};
		final String[] asked = new String[1];
		// Starts with two different values, so the equality assert fails unless both positions
		// were really recorded.
		final float[] held = {-1, -2};
		final List<String> before = new ArrayList<String>(), latched = new ArrayList<String>(), done = new ArrayList<String>();
		final boolean[] flags = new boolean[5];
		play(4000, (s, frame) -> {
			// Touch and keys are cleared every frame, so only what the current case sets is held
			// during this frame.
			fingerX = -1;
			heldKeys.clear();
			boolean isLatched = (Boolean) field(s, "leanLatched");
			switch (phase[0]) {
			case 0: // main menu of a new player: Play
				if (s.state != 0) return true;
				// From here DrawnText.texts collects drawn text; it is cleared at the end of every
				// frame, so each case sees one frame's texts.
				DrawnText.record();
				tap(640, 444);
				// Read right after the tap: a new player's Play must start practice, not time
				// mode.
				flags[0] = s.practiceActive && !s.gameStatic.isTimeMode;
				break;
			case 1: // the prompt before the first touch, then a push to the right until the rider leans
				// Thirty frames after Play, before any touch, the drawn texts are kept for the
				// prompt check.
				if (frame - since[0] == 30) before.addAll(DrawnText.texts);
				if (frame - since[0] <= 30) break;
				// The right side is pushed until the lean latches; the side then asked for follows
				// leanForward.
				if (!isLatched) {
					fingerX = RIGHT;
					break;
				}
				asked[0] = s.leanForward ? "GO LEFT" : "GO RIGHT";
				phase[0] = 2;
				since[0] = frame;
				// The wheel's x at the moment the lean latched; phase 2 expects the same x ten
				// frames later.
				held[0] = TimeRaceTest.wheelCentre(s);
				break;
			case 2: // held while the other side is touched
				if (frame - since[0] < 10) {
					// Touches the side not asked for (RIGHT when leaning forward), which must
					// leave the latch on.
					fingerX = s.leanForward ? RIGHT : LEFT;
					break;
				}
				latched.addAll(DrawnText.texts);
				held[1] = TimeRaceTest.wheelCentre(s);
				flags[1] = isLatched;
				// Now touches the asked side: LEFT when leaning forward, as the GO LEFT prompt
				// says.
				fingerX = s.leanForward ? LEFT : RIGHT;
				phase[0] = 3;
				break;
			case 3: // the asked side frees it; ride on to the goal
				// Set once the latch has cleared and the wheel has moved away from where it was
				// held.
				flags[2] |= !isLatched && TimeRaceTest.wheelCentre(s) != held[1];
				if (isLatched) fingerX = s.leanForward ? LEFT : RIGHT;
				else TimeRaceTest.ride(s, heldKeys);
				// In practice state 3 is a fall; a tap at (640, 32) retries, at most three times.
				if (s.state == 3 && retries[0]++ < 3) tap(640, 32); // fell: retry, as a player would
				// Phase 3 ends only when the state is neither 1 nor 3, which is the goal reached.
				if (s.state == 1 || s.state == 3) break;
				phase[0] = 4;
				since[0] = frame;
				break;
			case 4: // the practice-complete menu
				if (frame - since[0] < 10) break;
				done.addAll(DrawnText.texts);
				// State 5 with the practice-complete menu, and practiceCompleted already saved.
				flags[3] = s.state == 5 && s.gameStatic.practiceCompleted
						&& menu(s) == MenuState.MENU_COMPLETE_PRACTICE;
				tap(640, 482);
				phase[0] = 5;
				since[0] = frame;
				break;
			default: // Play goes on to the race
				flags[4] = s.state == 1 && !s.practiceActive;
				return false;
			}
			// Only case 0 leaves phase 0 here, after its Play tap, so the next frame starts phase
			// 1 with its 30-frame count.
			if (phase[0] == 0) {
				phase[0] = 1;
				since[0] = frame;
			}
			DrawnText.texts.clear();
			return true;
		});
		assertTrue("practice on the distance map", flags[0]);
		assertTrue(before.contains("TOUCH TO") && before.contains("GO LEFT"));
		assertTrue("held while the other side is touched", flags[1]);
		assertEquals(held[0], held[1], 0);
		assertTrue(latched.contains(asked[0]));
		assertTrue("the asked side frees it", flags[2]);
		assertTrue("goal reached: practice-complete menu", flags[3]);
		assertTrue(done.contains("Practice: 100%"));
		assertTrue("Play goes on to the race", flags[4]);
	}

	/**
	 * The lean limits follow the speed only up to full speed: riding at top speed, a frame turned
	 * 65 degrees forward is past the 150 degree limit and asks for the left side.
	 */
	@Test
	public void forwardLeanLimitStopsGrowingAtFullSpeed() throws Throwable {
		deleteSave();
		final int[] since = {0};
		final boolean[] asked = new boolean[1];
		play(FRAMES, (s, frame) -> {
			if (s.state == 0) tap(640, 444); // a new player's Play: practice
			// The right side is touched only until started is set, then released, so the lean
			// check runs with no finger down.
			fingerX = s.state == 1 && !(Boolean) field(s, "started") ? RIGHT : -1; // the first touch starts
			// since counts frames in state 1 with no touch; the tilt is set on the tenth and the
			// prompt read on the eleventh.
			if (fingerX >= 0 || s.state != 1 || ++since[0] < 10) return true;
			if (since[0] == 10) {
				Body rider = (Body) field(s, "riderBody"), bike = (Body) field(s, "frameBody");
				// Clears the latch so the lean check runs afresh on the next frame with the forced
				// speed and tilt.
				setField(s, "leanLatched", false);
				// Sets the rider's x speed to maxSpeed, the point past which the forward limit
				// stops growing.
				rider.setLinearVelocity((Float) field(s, "maxSpeed"), 0);
				bike.setTransform(bike.getPosition(), (Float) field(s, "frameStartAngle") + 65 * MathUtils.degreesToRadians);
				return true;
			}
			asked[0] = s.practiceActive && s.leanForward;
			return false;
		});
		assertTrue(asked[0]);
	}

	/**
	 * A player who has practised goes straight to the race. The practice button always practises,
	 * on the distance map and, after a completed practice, to the longer goal; leaving it brings back
	 * the time mode chosen before.
	 */
	@Test
	public void practiceButtonAndReturningPlayer() throws Throwable {
		deleteSave();
		final int[] step = {0}, since = {0};
		final boolean[] seen = new boolean[3];
		play(1500, (s, frame) -> {
			// Each step waits 40 frames after the previous one so its taps have taken effect;
			// frames in state -1 are skipped.
			if (s.state == -1 || frame - since[0] < 40) return true;
			since[0] = frame;
			switch (step[0]++) {
			case 0:
				s.gameStatic.practiceCompleted = true;
				// practiceCompleted is set first, so the Play after ModeTime races at once instead
				// of practising.
				tap(884, 219); // ModeTime
				tap(640, 444); // Play
				seen[0] = s.state == 1 && !s.practiceActive && s.gameStatic.isTimeMode;
				press(Keys.ESCAPE);
				return true;
			case 1:
				tap(284, 444); // practice
				// practiceGoal 50 is the longer goal used once a practice has been completed.
				seen[1] = s.state == 1 && s.practiceActive && !s.gameStatic.isTimeMode && GameScreen.practiceGoal == 50;
				return true;
			default:
				press(Keys.ESCAPE);
				seen[2] = s.state == 0 && !s.practiceActive && s.gameStatic.isTimeMode;
				return false;
			}
		});
		assertTrue("a player who practised races at once", seen[0]);
		assertTrue("the practice button practises on the distance map to 50 m", seen[1]);
		assertTrue("leaving practice restores the time mode", seen[2]);
	}
}
