// Stands in for the Spine runtime (com.esotericsoftware.spine, 2.x API shape): a small subset,
// written from the callers in net.brateto.skeletonui and net.brateto.hardbike.
package com.esotericsoftware.spine.attachments;

import com.esotericsoftware.spine.Skeleton;

/**
 * Only the shape the drawing code names. The JSON subset SkeletonJson reads never makes nested
 * skeletons, so there is none to return.
 */
public class SkeletonAttachment extends Attachment {
	public SkeletonAttachment(String name) {
		super(name);
	}

	/**
	 * Always null, where the runtime returns the skeleton set on the attachment.
	 */
	public Skeleton getSkeleton() {
		return null;
	}
}
