// Stands in for the Spine runtime (com.esotericsoftware.spine, 2.x API shape): a small subset,
// written from the callers in net.brateto.skeletonui and net.brateto.hardbike.
package com.esotericsoftware.spine;

import com.badlogic.gdx.utils.Array;

/**
 * Keyed bone and slot values plus events. Translate keys are added to the setup position, rotate
 * keys (degrees) to the setup rotation, scale keys multiply the setup scale, and colour keys set
 * the slot colour. Values are linear between keys and hold after the last one. The duration is
 * the last key time of all timelines.
 */
public class Animation {
	final String name;
	final Array<Timeline> timelines = new Array<Timeline>();
	/** Sorted by time. */
	final Array<Event> events = new Array<Event>();
	float duration;

	/**
	 * Only the name is taken here, unlike Spine, whose public constructor also takes the timelines
	 * and duration and throws on a null name.
	 */
	Animation(String name) {
		this.name = name;
	}

	/**
	 * Poses the skeleton at time and collects the events keyed in (lastTime, time]. A looping
	 * animation wraps both times, so events past lastTime and up to the end fire on the wrap.
	 */
	void apply(Skeleton skeleton, float lastTime, float time, boolean loop, Array<Event> firedEvents) {
		if (loop && duration != 0) {
			time %= duration;
			// -1 (nothing applied yet) stays, so keys at 0 fire.
			if (lastTime >= 0) lastTime %= duration;
		}
		for (int i = 0, n = timelines.size; i < n; i++) {
			timelines.get(i).apply(skeleton, time);
		}
		if (loop && lastTime > time) {
			for (int i = 0, n = events.size; i < n; i++) {
				if (events.get(i).time > lastTime) firedEvents.add(events.get(i));
			}
			lastTime = -1;
		}
		for (int i = 0, n = events.size; i < n; i++) {
			Event event = events.get(i);
			if (event.time > lastTime && event.time <= time) firedEvents.add(event);
		}
	}

	public String getName() {
		return name;
	}

	public float getDuration() {
		return duration;
	}

	@Override
	public String toString() {
		return name;
	}

	/**
	 * The keys of one bone property or one slot colour: per key its time, then its values.
	 */
	static final class Timeline {
		static final int TRANSLATE = 0, ROTATE = 1, SCALE = 2, COLOR = 3;

		final int type;
		/** The bone index, or the slot index for COLOR. */
		final int index;
		final int valueCount;
		final float[] frames;
		private final float[] value = new float[4];

		Timeline(int type, int index, int keyCount) {
			this.type = type;
			this.index = index;
			valueCount = type == ROTATE ? 1 : type == COLOR ? 4 : 2;
			frames = new float[keyCount * (valueCount + 1)];
		}

		float getLastTime() {
			return frames[frames.length - valueCount - 1];
		}

		void apply(Skeleton skeleton, float time) {
			int stride = valueCount + 1;
			if (time < frames[0]) return;
			int last = frames.length - stride;
			if (time >= frames[last]) {
				for (int v = 0; v < valueCount; v++) {
					value[v] = frames[last + 1 + v];
				}
			} else {
				int i = 0;
				while (frames[i + stride] <= time) i += stride;
				float percent = (time - frames[i]) / (frames[i + stride] - frames[i]);
				for (int v = 0; v < valueCount; v++) {
					float from = frames[i + 1 + v];
					value[v] = from + (frames[i + stride + 1 + v] - from) * percent;
				}
			}
			if (type == COLOR) {
				skeleton.slots.get(index).color.set(value[0], value[1], value[2], value[3]);
				return;
			}
			Bone bone = skeleton.bones.get(index);
			if (type == TRANSLATE) {
				bone.x = bone.data.x + value[0];
				bone.y = bone.data.y + value[1];
			} else if (type == ROTATE) {
				// Rotation keys blend as plain degrees here, so going from 350 to 10 sweeps back
				// through 180, whereas Spine's rotate timeline turns the short way across 360.
				bone.rotation = bone.data.rotation + value[0];
			} else {
				bone.scaleX = bone.data.scaleX * value[0];
				bone.scaleY = bone.data.scaleY * value[1];
			}
		}
	}
}
