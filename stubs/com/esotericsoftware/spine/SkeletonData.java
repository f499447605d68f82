// Stands in for the Spine runtime (com.esotericsoftware.spine, 2.x API shape): a small subset,
// written from the callers in net.brateto.skeletonui and net.brateto.hardbike.
package com.esotericsoftware.spine;

import com.badlogic.gdx.utils.Array;

/**
 * What SkeletonJson read: bones (parents first), slots in draw order, events and animations.
 */
public class SkeletonData {
	final String name;
	final Array<BoneData> bones = new Array<BoneData>();
	final Array<SlotData> slots = new Array<SlotData>();
	final Array<EventData> events = new Array<EventData>();
	final Array<Animation> animations = new Array<Animation>();

	SkeletonData(String name) {
		this.name = name;
	}

	BoneData findBone(String boneName) {
		for (int i = 0, n = bones.size; i < n; i++) {
			if (bones.get(i).name.equals(boneName)) return bones.get(i);
		}
		return null;
	}

	int findSlotIndex(String slotName) {
		for (int i = 0, n = slots.size; i < n; i++) {
			if (slots.get(i).name.equals(slotName)) return i;
		}
		return -1;
	}

	EventData findEvent(String eventName) {
		for (int i = 0, n = events.size; i < n; i++) {
			if (events.get(i).name.equals(eventName)) return events.get(i);
		}
		return null;
	}

	/**
	 * Returns the animation of that name, or null.
	 */
	public Animation findAnimation(String animationName) {
		// A null name gives null here, unlike the runtime, which throws IllegalArgumentException.
		for (int i = 0, n = animations.size; i < n; i++) {
			if (animations.get(i).name.equals(animationName)) return animations.get(i);
		}
		return null;
	}

	@Override
	public String toString() {
		return name;
	}
}
