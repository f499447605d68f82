/*
 * Wraps a libGDX Sound with the time of its last play, so a caller checks isCooldownOver before
 * calling play to space out repeats.
 */
package net.brateto.tiled;

import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.utils.TimeUtils;

/** A named sound that remembers when it was last played, for a minimum time between plays. */
public class SoundPlayer {

	public Sound sound;
	final String name;
	private long lastPlayMillis;

	public SoundPlayer(Sound sound, String name) {
		this.sound = sound;
		this.name = name;
	}

	/** True when at least ms milliseconds have passed since the last play (always before the first). */
	public boolean isCooldownOver(long ms) {
		return TimeUtils.millis() - lastPlayMillis >= ms;
	}

	/** Plays at the volume and records the time. Returns the sound id. */
	public long play(float volume) {
		// The time is taken before the sound is played, so the cooldown counts from this call.
		lastPlayMillis = TimeUtils.millis();
		return sound.play(volume);
	}

	/** Stops all playing instances. */
	public void stop() {
		sound.stop();
	}
}
