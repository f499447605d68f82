/*
 * Computes an axis-aligned box around a body's fixtures in body-local coordinates. Each public
 * accessor recomputes the whole box into one shared static array and reads one or two entries from
 * it. Because of that shared array, the accessors must be called from one thread at a time.
 */
package net.brateto.util.physics.contact;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.Shape;
import com.badlogic.gdx.utils.Array;

import net.brateto.engine.physics.fixtures.FixtureUtils;

/**
 * Bounding box of all fixtures of a body, in body-local coordinates (not rotated by the body's
 * angle). Polygon, circle, edge and chain shapes count; a body without fixtures gives 0.
 */
public final class BodyBounds {
	// left, bottom, right, top of the last computed body
	private static final float[] box = new float[4];

	private BodyBounds() {
	}

	public static float left(Body body) {
		return compute(body)[0];
	}

	public static float bottom(Body body) {
		return compute(body)[1];
	}

	public static float right(Body body) {
		return compute(body)[2];
	}

	public static float top(Body body) {
		return compute(body)[3];
	}

	/** right - left. */
	public static float width(Body body) {
		float[] b = compute(body);
		return b[2] - b[0];
	}

	/** top - bottom. */
	public static float height(Body body) {
		float[] b = compute(body);
		return b[3] - b[1];
	}

	private static float[] compute(Body body) {
		// Starting at the extreme values lets the first added point set all four sides.
		box[0] = box[1] = Float.MAX_VALUE;
		box[2] = box[3] = -Float.MAX_VALUE;
		Array<Fixture> fixtures = body.getFixtureList();
		for (int f = 0; f < fixtures.size; f++) {
			Shape shape = fixtures.get(f).getShape();
			// A circle adds the two opposite corners of the square around it, centred on the
			// circle's local position.
			if (shape instanceof CircleShape) {
				CircleShape circle = (CircleShape) shape;
				Vector2 c = circle.getPosition();
				float r = circle.getRadius();
				add(c.x - r, c.y - r);
				add(c.x + r, c.y + r);
			} else {
				// Any other shape adds the local vertices that FixtureUtils returns for it.
				for (Vector2 v : FixtureUtils.getLocalVertices(fixtures.get(f))) add(v.x, v.y);
			}
		}
		// Left is still above right only when no point was added, meaning no fixtures or no
		// vertices; all four sides then become 0.
		if (box[0] > box[2]) box[0] = box[1] = box[2] = box[3] = 0f;
		return box;
	}

	private static void add(float x, float y) {
		if (x < box[0]) box[0] = x;
		if (y < box[1]) box[1] = y;
		if (x > box[2]) box[2] = x;
		if (y > box[3]) box[3] = y;
	}
}
