/*
 * Builds a group body, seeds its culling state with one child and widens it with includeCircle for
 * a second, then checks the resulting radius.
 */
package net.brateto.tiled;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A group's culling square, grown by includeCircle to cover its children. */
public class TileBodyTest {

	@Test
	public void groupSquareCoversChildrenStackedUpright() {
		TileBody group = new TileBody("group");
		group.setState(0, 0, 0.6f, 0.8f, 0); // a child of radius 1 at (0, 0)
		group.includeCircle(0, 3, 0.6f, 0.8f); // and one at (0, 3)
		assertEquals("half the height, -1 to 4", 2.5f, group.radius, 1e-5f);
	}
}
