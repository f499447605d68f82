/*
 * Casts Box2D body user data to TileBody through the Transformer interface, giving null for
 * anything that is not a TileBody.
 */
package net.brateto.tiled;

import net.brateto.util.Transformer;

/**
 * Body user data to TileBody. A safe cast: other user data (spark bodies carry a Vector3) and null
 * give null.
 */
final class SCastFunction implements Transformer<TileBody, Object> {

	@Override
	public TileBody convert(Object o) {
		return o instanceof TileBody ? (TileBody) o : null;
	}
}
