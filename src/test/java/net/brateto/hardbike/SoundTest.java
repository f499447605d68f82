/*
 * Swaps the game's music and click sound for recorders on the first frame. It then taps the sound
 * button twice and Play once, on successive settled menu frames, and reads the recorded calls.
 * last finds the latest play or stop of the music, and plays counts click plays.
 */
package net.brateto.hardbike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;

/**
 * The main menu's sound button turns music and effects off (SoundOn) and on again (SoundOff,
 * shown in its place). The window runs without audio, so the music and the click sound are
 * recorders.
 */
public class SoundTest extends GameProbe {
	/**
	 * Recorded call names, one entry per call on the music and on the click sound.
	 */
	final List<String> music = new ArrayList<>(), click = new ArrayList<>();

	@Test
	public void soundButtonTogglesMusicAndEffects() throws Throwable {
		deleteSave();
		final boolean[] done = {false};
		play(FRAMES, (s, f) -> {
			int t = settled(s, f);
			if (f == 1) {
				// Swapped on frame 1, so every later call on music and clickSound lands in these
				// lists.
				setField(s, "music", recorder(Music.class, music));
				setField(s, "clickSound", recorder(Sound.class, click));
			}
			if (s.state != 0 || t < 0) return true;
			if (t == 0) {
				assertEquals("play", last(music));
				tap(274, 623);
				// the tap clicks, then turns sound off
				assertEquals(1, plays());
				assertFalse(s.gameStatic.soundOn);
				assertEquals("stop", last(music));
			} else if (t == 1) {
				tap(274, 623);
				// silent tap on SoundOff
				assertEquals(1, plays());
				assertTrue(s.gameStatic.soundOn);
				assertEquals("play", last(music));
			} else {
				// Play clicks now that sound is back on, the second recorded click.
				tap(996, 444);
				assertEquals(2, plays());
				done[0] = true;
			}
			return !done[0];
		});
		assertTrue(done[0]);
	}

	private int plays() {
		return Collections.frequency(click, "play");
	}

	/**
	 * Calls other than play and stop are passed over; null if neither was recorded.
	 */
	private static String last(List<String> calls) {
		for (int i = calls.size() - 1; i >= 0; i--)
			if (calls.get(i).equals("play") || calls.get(i).equals("stop")) return calls.get(i);
		return null;
	}
}
