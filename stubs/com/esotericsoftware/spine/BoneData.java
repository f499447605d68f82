// Stands in for the Spine runtime (com.esotericsoftware.spine, 2.x API shape): a small subset,
// written from the callers in net.brateto.skeletonui and net.brateto.hardbike.
package com.esotericsoftware.spine;

/**
 * The setup pose of a bone: position, rotation in degrees and scale, relative to its parent.
 */
public class BoneData {
	final int index;
	final String name;
	final BoneData parent;
	/**
	 * There is no length, and there are no inheritScale or inheritRotation flags as in the
	 * runtime's BoneData.
	 */
	float x, y, rotation, scaleX = 1, scaleY = 1;

	BoneData(int index, String name, BoneData parent) {
		this.index = index;
		this.name = name;
		this.parent = parent;
	}
}
