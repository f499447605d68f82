/*
 * Thin subclass of libGDX's AnimatedTiledMapTile that exposes the frame array and the static
 * base-time update to callers outside the map renderer.
 */
package net.brateto.tiled;

import com.badlogic.gdx.maps.tiled.tiles.AnimatedTiledMapTile;
import com.badlogic.gdx.maps.tiled.tiles.StaticTiledMapTile;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.IntArray;

/** A tile cycling through frame tiles, each shown for its interval in milliseconds. */
public class AnimatedTile extends AnimatedTiledMapTile {

	public AnimatedTile(IntArray intervals, Array<StaticTiledMapTile> frames) {
		super(intervals, frames);
	}

	/** The frame tiles in play order. */
	public StaticTiledMapTile[] getFrames() {
		return getFrameTiles();
	}

	/** Advances the shared animation clock of all animated tiles; call once per frame. */
	public static void update() {
		// The base time is read from the system clock, not added up, so tiles keep their current
		// frame between calls.
		updateAnimationBaseTime();
	}
}
