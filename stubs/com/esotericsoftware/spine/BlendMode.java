// Stands in for the Spine runtime (com.esotericsoftware.spine, 2.x API shape): a small subset,
// written from the callers in net.brateto.skeletonui and net.brateto.hardbike.
package com.esotericsoftware.spine;

import com.badlogic.gdx.graphics.GL20;

/**
 * How a slot is blended. The JSON "blend" names are the constant names.
 */
public enum BlendMode {
	normal(GL20.GL_SRC_ALPHA, GL20.GL_ONE, GL20.GL_ONE_MINUS_SRC_ALPHA),
	additive(GL20.GL_SRC_ALPHA, GL20.GL_ONE, GL20.GL_ONE),
	multiply(GL20.GL_DST_COLOR, GL20.GL_DST_COLOR, GL20.GL_ONE_MINUS_SRC_ALPHA),
	screen(GL20.GL_ONE, GL20.GL_ONE, GL20.GL_ONE_MINUS_SRC_COLOR);

	private final int source, sourcePMA, dest;

	BlendMode(int source, int sourcePremultipliedAlpha, int dest) {
		this.source = source;
		this.sourcePMA = sourcePremultipliedAlpha;
		this.dest = dest;
	}

	public int getSource(boolean premultipliedAlpha) {
		return premultipliedAlpha ? sourcePMA : source;
	}

	public int getDest() {
		return dest;
	}
}
