// Stands in for the Spine runtime (com.esotericsoftware.spine, 2.x API shape): a small subset,
// written from the callers in net.brateto.skeletonui and net.brateto.hardbike. The press state,
// the select colour and the SlotActor reference are the project's own additions.
package com.esotericsoftware.spine;

import com.badlogic.gdx.graphics.Color;
import com.esotericsoftware.spine.attachments.Attachment;

import net.brateto.skeletonui.SlotActor;

/**
 * A posed slot. While selected, getColor() is the select colour, so a selected slot's region and
 * text are drawn in it; otherwise it is the slot's own colour, which colour keys animate.
 */
public class Slot {
	final SlotData data;
	final Bone bone;
	final Skeleton skeleton;
	final Color color = new Color();
	private final Color selectColor = new Color();
	Attachment attachment;
	private SlotActor slotActor;

	/** Set while a touch holds this slot. */
	public boolean down;
	/** Set while this slot is selected (a chosen check button, or a slot drawn in its select colour). */
	public boolean selected;

	Slot(SlotData data, Bone bone, Skeleton skeleton) {
		this.data = data;
		this.bone = bone;
		this.skeleton = skeleton;
		setToSetupPose();
		selectColor.set(data.color);
	}

	void setToSetupPose() {
		color.set(data.color);
		// The attachment is only ever set here, from the setup pose. There is no setAttachment as
		// on the runtime's Slot.
		attachment = data.attachment;
	}

	public SlotData getData() {
		return data;
	}

	public Bone getBone() {
		return bone;
	}

	public Skeleton getSkeleton() {
		return skeleton;
	}

	/**
	 * The colour regions and texts are tinted with: the select colour while selected, else the
	 * slot's own colour. Callers change it in place.
	 */
	public Color getColor() {
		// The runtime's getColor has no select colour and always returns the slot's own colour.
		return selected ? selectColor : color;
	}

	/**
	 * Copies the colour getColor() returns while selected.
	 */
	public void setSelectColor(Color color) {
		selectColor.set(color);
	}

	/**
	 * The current attachment, or null.
	 */
	public Attachment getAttachment() {
		return attachment;
	}

	public SlotActor getSlotActor() {
		return slotActor;
	}

	public void setSlotActor(SlotActor slotActor) {
		this.slotActor = slotActor;
	}

	@Override
	public String toString() {
		return data.name;
	}
}
