// Stands in for the Spine runtime (com.esotericsoftware.spine, 2.x API shape): a small subset,
// written from the callers in net.brateto.skeletonui and net.brateto.hardbike.
package com.esotericsoftware.spine;

import com.badlogic.gdx.utils.Array;

/**
 * Plays animations on tracks, one entry at a time per track with queued entries behind it, and
 * tells listeners when entries start, end, complete and fire events. Entries switch without
 * mixing. A non-looping entry with nothing queued is removed once its end pose was applied, so
 * that pose stays.
 */
public class AnimationState {
	private final AnimationStateData data;
	private final Array<TrackEntry> tracks = new Array<TrackEntry>();
	private final Array<Event> firedEvents = new Array<Event>();
	private final Array<AnimationStateListener> listeners = new Array<AnimationStateListener>();
	private float timeScale = 1;

	public AnimationState(AnimationStateData data) {
		this.data = data;
	}

	/**
	 * Advances every track by delta times the time scale. complete() fires when a non-looping
	 * entry reaches its end and at each loop of a looping one; a queued entry becomes current once
	 * the applied time reaches its start.
	 */
	public void update(float delta) {
		delta *= timeScale;
		for (int i = 0; i < tracks.size; i++) {
			TrackEntry current = tracks.get(i);
			if (current == null) continue;

			// Time moves by the scaled delta only; in Spine it is also scaled by the entry's own
			// time scale, which entries lack here.
			float time = current.time + delta;
			float endTime = current.endTime;
			current.time = time;

			boolean completed;
			if (current.loop) {
				completed = endTime != 0 && current.lastTime % endTime > time % endTime;
			} else {
				completed = current.lastTime < endTime && time >= endTime;
			}
			if (completed) {
				int count = endTime == 0 ? 1 : (int)(time / endTime);
				for (int ii = 0; ii < listeners.size; ii++) {
					listeners.get(ii).complete(i, count);
				}
			}

			TrackEntry next = current.next;
			if (next != null) {
				next.time = current.lastTime - next.delay;
				if (next.time >= 0) setCurrent(i, next);
			} else if (!current.loop && current.lastTime >= endTime) {
				clearTrack(i);
			}
		}
	}

	/**
	 * Poses the skeleton from each track's current entry and fires the events passed since the
	 * last apply.
	 */
	public void apply(Skeleton skeleton) {
		for (int i = 0; i < tracks.size; i++) {
			TrackEntry current = tracks.get(i);
			if (current == null) continue;

			firedEvents.clear();
			float time = current.time;
			if (!current.loop && time > current.endTime) time = current.endTime;
			current.animation.apply(skeleton, current.lastTime, time, current.loop, firedEvents);
			for (int ii = 0; ii < firedEvents.size; ii++) {
				Event event = firedEvents.get(ii);
				for (int iii = 0; iii < listeners.size; iii++) {
					listeners.get(iii).event(i, event);
				}
			}
			current.lastTime = current.time;
		}
	}

	/**
	 * Removes every entry of every track, firing end() for each current one.
	 */
	public void clearTracks() {
		for (int i = 0; i < tracks.size; i++) {
			clearTrack(i);
		}
		tracks.clear();
	}

	/**
	 * This is private here, unlike Spine, where clearTrack is public so callers can end a single
	 * track.
	 */
	private void clearTrack(int trackIndex) {
		if (trackIndex >= tracks.size) return;
		TrackEntry current = tracks.get(trackIndex);
		if (current == null) return;
		tracks.set(trackIndex, null);
		for (int i = 0; i < listeners.size; i++) {
			listeners.get(i).end(trackIndex);
		}
	}

	private TrackEntry expandToIndex(int index) {
		if (index < tracks.size) return tracks.get(index);
		while (tracks.size <= index) tracks.add(null);
		return null;
	}

	private void setCurrent(int index, TrackEntry entry) {
		TrackEntry current = expandToIndex(index);
		tracks.set(index, entry);
		if (current != null) {
			for (int i = 0; i < listeners.size; i++) {
				listeners.get(i).end(index);
			}
		}
		for (int i = 0; i < listeners.size; i++) {
			listeners.get(i).start(index);
		}
	}

	/**
	 * Makes the animation the track's current entry at once, dropping what was queued.
	 */
	public void setAnimation(int trackIndex, Animation animation, boolean loop) {
		// Nothing is returned, here or from addAnimation, unlike Spine, where both return the
		// TrackEntry so callers can set its listener.
		TrackEntry entry = new TrackEntry(animation, loop);
		setCurrent(trackIndex, entry);
	}

	/**
	 * Queues the named animation after the track's last entry. A delay of 0 or less starts it
	 * that much before the previous entry ends; on an empty track it becomes current at once.
	 */
	public void addAnimation(int trackIndex, String animationName, boolean loop, float delay) {
		Animation animation = data.getSkeletonData().findAnimation(animationName);
		if (animation == null) throw new IllegalArgumentException("Animation not found: " + animationName);
		TrackEntry entry = new TrackEntry(animation, loop);

		TrackEntry last = expandToIndex(trackIndex);
		if (last == null) {
			setCurrent(trackIndex, entry);
			return;
		}
		while (last.next != null) last = last.next;
		last.next = entry;
		if (delay <= 0) delay += last.endTime;
		entry.delay = delay;
	}

	public void addListener(AnimationStateListener listener) {
		listeners.add(listener);
	}

	public void setTimeScale(float timeScale) {
		this.timeScale = timeScale;
	}

	public AnimationStateData getData() {
		return data;
	}

	/**
	 * One animation on a track: its time, the applied time (-1 before the first apply, so keys at
	 * 0 fire) and the entry queued behind it.
	 */
	static final class TrackEntry {
		final Animation animation;
		final boolean loop;
		final float endTime;
		float delay, time, lastTime = -1;
		TrackEntry next;

		TrackEntry(Animation animation, boolean loop) {
			this.animation = animation;
			this.loop = loop;
			endTime = animation.getDuration();
		}
	}

	/**
	 * Told about every track's entries and events.
	 */
	public interface AnimationStateListener {
		/** An event key was passed. */
		void event(int trackIndex, Event event);

		/** A non-looping entry reached its end, or a looping one finished a loop. */
		void complete(int trackIndex, int loopCount);

		/** An entry became current. */
		void start(int trackIndex);

		/** The current entry was replaced or removed. */
		void end(int trackIndex);
	}

	/**
	 * A listener whose methods do nothing.
	 */
	public static abstract class AnimationStateAdapter implements AnimationStateListener {
		@Override
		public void event(int trackIndex, Event event) {
		}

		@Override
		public void complete(int trackIndex, int loopCount) {
		}

		@Override
		public void start(int trackIndex) {
		}

		@Override
		public void end(int trackIndex) {
		}
	}
}
