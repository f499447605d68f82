// Stands in for the Spine runtime (com.esotericsoftware.spine, 2.x API shape): a small subset,
// written from the callers in net.brateto.skeletonui and net.brateto.hardbike.
package com.esotericsoftware.spine.attachments;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.esotericsoftware.spine.Slot;

/**
 * Only the shape the drawing code names. The JSON subset SkeletonJson reads never makes meshes.
 */
public class SkinnedMeshAttachment extends Attachment {
	public SkinnedMeshAttachment(String name) {
		super(name);
	}

	/**
	 * Every method throws UnsupportedOperationException, where the runtime's SkinnedMeshAttachment
	 * computes weighted vertices from its bones.
	 */
	public void updateWorldVertices(Slot slot, boolean premultipliedAlpha) {
		throw new UnsupportedOperationException("Meshes are not supported.");
	}

	public float[] getWorldVertices() {
		throw new UnsupportedOperationException("Meshes are not supported.");
	}

	public short[] getTriangles() {
		throw new UnsupportedOperationException("Meshes are not supported.");
	}

	public TextureRegion getRegion() {
		throw new UnsupportedOperationException("Meshes are not supported.");
	}
}
