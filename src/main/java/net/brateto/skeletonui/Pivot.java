/*
 * Each pivot holds one Vector2 offset with components of -1, 0 or 1; getOffset returns that same
 * instance, not a copy.
 */
package net.brateto.skeletonui;

import com.badlogic.gdx.math.Vector2;

public enum Pivot
{
	CENTER(0, 0),
	BOTTOM_LEFT(-1, -1),
	LEFT(-1, 0),
	TOP_LEFT(-1, 1),
	TOP(0, 1),
	TOP_RIGHT(1, 1),
	RIGHT(1, 0),
	BOTTOM_RIGHT(1, -1),
	BOTTOM(0, -1);

	private Pivot(float x, float y)
	{
		offset = new Vector2(x, y);
	}

	public final Vector2 getOffset() {
		return  this.offset;
	}

	private Vector2 offset;

}
