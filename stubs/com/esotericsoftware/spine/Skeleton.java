// Stands in for the Spine runtime (com.esotericsoftware.spine, 2.x API shape): a small subset,
// written from the callers in net.brateto.skeletonui and net.brateto.hardbike.
package com.esotericsoftware.spine;

import com.badlogic.gdx.utils.Array;

/**
 * A posed instance of SkeletonData. Its x and y are not part of the bones' world transforms.
 */
public class Skeleton {
	final SkeletonData data;
	final Array<Bone> bones;
	final Array<Slot> slots;
	final Array<Slot> drawOrder;
	float x, y;

	/**
	 * Builds the setup pose, with world transforms already computed.
	 */
	public Skeleton(SkeletonData data) {
		this.data = data;
		bones = new Array<Bone>(data.bones.size);
		for (int i = 0, n = data.bones.size; i < n; i++) {
			BoneData boneData = data.bones.get(i);
			Bone parent = boneData.parent == null ? null : bones.get(boneData.parent.index);
			bones.add(new Bone(boneData, parent));
		}
		slots = new Array<Slot>(data.slots.size);
		drawOrder = new Array<Slot>(data.slots.size);
		for (int i = 0, n = data.slots.size; i < n; i++) {
			SlotData slotData = data.slots.get(i);
			Slot slot = new Slot(slotData, bones.get(slotData.boneData.index), this);
			slots.add(slot);
			drawOrder.add(slot);
		}
		updateWorldTransform();
	}

	/**
	 * Updates every bone's world transform, parents first.
	 */
	public void updateWorldTransform() {
		// No flip state is passed to the bones, unlike the runtime's Skeleton, whose flipX and
		// flipY mirror the world transforms.
		for (int i = 0, n = bones.size; i < n; i++) {
			bones.get(i).updateWorldTransform();
		}
	}

	public Array<Slot> getSlots() {
		return slots;
	}

	/**
	 * Slots back to front: the JSON slot order.
	 */
	public Array<Slot> getDrawOrder() {
		return drawOrder;
	}

	public Bone getRootBone() {
		return bones.size == 0 ? null : bones.first();
	}

	public float getX() {
		return x;
	}

	public void setX(float x) {
		this.x = x;
	}

	public float getY() {
		return y;
	}

	public void setY(float y) {
		this.y = y;
	}

	public void setPosition(float x, float y) {
		this.x = x;
		this.y = y;
	}
}
