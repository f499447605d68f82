// Stands in for the Spine runtime (com.esotericsoftware.spine, 2.x API shape): a small subset,
// written from the callers in net.brateto.skeletonui and net.brateto.hardbike.
package com.esotericsoftware.spine;

import com.badlogic.gdx.graphics.Color;
import com.esotericsoftware.spine.attachments.Attachment;

/**
 * The setup pose of a slot: its bone, colour, blend mode and the default skin's attachment.
 */
public class SlotData {
	final String name;
	final BoneData boneData;
	final Color color = new Color(1, 1, 1, 1);
	BlendMode blendMode = BlendMode.normal;
	/**
	 * Holds the attachment itself, where the runtime's SlotData keeps only its name for a skin
	 * lookup.
	 */
	Attachment attachment;

	SlotData(String name, BoneData boneData) {
		this.name = name;
		this.boneData = boneData;
	}

	public String getName() {
		return name;
	}

	/**
	 * The setup colour, a different object from the slot's own colour.
	 */
	public Color getColor() {
		return color;
	}

	public BlendMode getBlendMode() {
		return blendMode;
	}
}
