/*
 * Checks PolygonUtils.intersect and computeArea on shapes whose answers can be worked out by hand,
 * plus the bounds and spring of a single WaterColumn. The clip result goes to computeArea, which
 * returns the area and writes the centroid into the vector passed in. The cases cover a dipped
 * surface, a slanted edge crossing the waterline and a body wholly above the water.
 */
package net.brateto.water.surface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;

import org.junit.Test;

/**
 * Buoyancy as WaterSurface.update computes it: the water outline (counter-clockwise, concave where
 * waves dip) clipped by a body's convex fixture, then the area and its centroid.
 */
public class PolygonUtilsTest {

	/**
	 * Takes alternating x and y values and makes one vertex per pair.
	 */
	private static Array<Vector2> poly(float... xy) {
		Array<Vector2> a = new Array<Vector2>();
		for (int i = 0; i < xy.length; i += 2) a.add(new Vector2(xy[i], xy[i + 1]));
		return a;
	}

	@Test
	public void wavyWaterClippedByABoxGivesTheSubmergedAreaAndCentroid() {
		// bottom-left, bottom-right, then the surface right to left with a dip to y 1 at x 2
		Array<Vector2> water = poly(0, 0, 4, 0, 4, 2, 2, 1, 0, 2);
		// The box reaches y 3, above the surface, so the surface bounds the clip's top.
		Array<Vector2> box = poly(1, 0, 3, 0, 3, 3, 1, 3);
		Array<Vector2> submerged = PolygonUtils.intersect(water, box);
		Vector2 centroid = new Vector2();
		// The clip is a 2 by 1 rectangle (area 2, centroid y 0.5) plus two triangles of 0.25 each
		// (centroid y 3.5/3). That gives an area of 2.5, and a centroid y of (1 + 0.5 × 1.1667) /
		// 2.5 = 0.6333; x is 2 by symmetry.
		assertEquals(2.5f, PolygonUtils.computeArea(submerged, centroid), 1e-4f);
		assertEquals(2f, centroid.x, 1e-4f);
		assertEquals(0.63333f, centroid.y, 1e-4f);
		// still counter-clockwise, as the drag normals (y, -x) need
		float twiceSigned = 0;
		// The sum of cross products of successive vertices is twice the signed area, which is
		// positive for counter-clockwise order.
		for (int i = 0; i < submerged.size; i++) twiceSigned += submerged.get(i).crs(submerged.get((i + 1) % submerged.size));
		assertTrue(twiceSigned > 0);
	}

	@Test
	public void slantedEdgeIsCutWhereItCrossesTheWaterline() {
		Array<Vector2> water = poly(-5, -5, 5, -5, 5, 1, -5, 1);
		Array<Vector2> triangle = poly(0, 0, 4, 0, 0, 4);
		Vector2 centroid = new Vector2();
		// trapezoid (0,0) (4,0) (3,1) (0,1)
		assertEquals(3.5f, PolygonUtils.computeArea(PolygonUtils.intersect(water, triangle), centroid), 1e-4f);
		// This splits into a 3 by 1 rectangle centred at (1.5, 0.5) and a triangle of 0.5 centred
		// at (10/3, 1/3). So x is (4.5 + 1.6667) / 3.5 and y is (1.5 + 0.1667) / 3.5 = 10/21.
		assertEquals(6.16667f / 3.5f, centroid.x, 1e-4f);
		assertEquals(10f / 21f, centroid.y, 1e-4f);
	}

	@Test
	public void aBodyOutOfTheWaterGivesNoPolygon() {
		Array<Vector2> water = poly(0, 0, 4, 0, 4, 2, 0, 2);
		// The body spans y 3 to 4, above the water's top at 2, so the clip is empty.
		assertEquals(0, PolygonUtils.intersect(water, poly(0, 3, 1, 3, 1, 4, 0, 4)).size);
	}

	@Test
	public void columnSpringsBackAndStopsAtItsLimits() {
		// The rest height is 1; the asserts below show the column held between 1 + 0.25 = 1.25 and
		// 1 - 0.3 = 0.7.
		WaterColumn column = new WaterColumn(1f, 0.25f, -0.3f);
		column.velocity = 100f;
		// A step of 100 × 0.1 = 10 would overshoot far past the top, so the column stops at its
		// limit and its velocity is zeroed.
		column.update(0.1f);
		assertEquals(1.25f, column.position.y, 1e-6f);
		assertEquals(0f, column.velocity, 0f);
		column.velocity = -100f;
		column.update(0.1f);
		assertEquals(0.7f, column.position.y, 1e-6f);
		assertEquals(0f, column.velocity, 0f);
		// below rest the spring pushes it up
		column.update(0.01f);
		assertTrue(column.velocity > 0);
		assertTrue(column.position.y > 0.7f);
	}
}
