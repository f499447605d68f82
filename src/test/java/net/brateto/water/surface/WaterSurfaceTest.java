/*
 * Sets up a pool body with a WaterSurface over it and drops a small box at the pool's left edge.
 * The contact is registered by hand before one update runs. The test then checks that a column
 * well to the right of the splash is moving down.
 */
package net.brateto.water.surface;

import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.BodyDef.BodyType;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.utils.GdxNativesLoader;

import org.junit.Test;

/** Splashes: two wave fronts that run out from the column hit and push the columns they reach. */
public class WaterSurfaceTest {

	/**
	 * Makes a one-fixture box body of density 1 and returns the fixture; callers reach the body
	 * through getBody.
	 */
	private static Fixture box(World world, BodyType type, float x, float y, float halfW, float halfH) {
		BodyDef def = new BodyDef();
		def.type = type;
		def.position.set(x, y);
		Body body = world.createBody(def);
		PolygonShape shape = new PolygonShape();
		shape.setAsBox(halfW, halfH);
		Fixture fixture = body.createFixture(shape, 1f);
		shape.dispose();
		return fixture;
	}

	@Test
	public void aSplashAtTheLeftEdgeStillSendsItsWaveRight() {
		// Loads the libGDX natives, Box2D's included, before the World is made.
		GdxNativesLoader.load();
		World world = new World(new Vector2(0, -10), true);
		// 6 m of water 2 m deep: 30 columns 0.2 m apart, a kernel of 15 columns
		Body pool = box(world, BodyType.StaticBody, 3, 1, 3, 1).getBody();
		WaterSurface water = new WaterSurface(world, pool, 30, null, 0, 0, 5, 0.25f, 0.3f, 0.06f);
		// The stone sits over the first column, just above the surface at y 2, falling at 3 m/s.
		Fixture stone = box(world, BodyType.DynamicBody, 0.05f, 2.2f, 0.1f, 0.1f);
		stone.getBody().setLinearVelocity(0, -3);
		// The contact is handed over directly, with one point on the surface, so no world step is
		// needed.
		water.addContact(pool.getFixtureList().peek(), stone, new Vector2[] {new Vector2(0.05f, 2)}, false);
		// 0.35 s at 6 m/s: the right front is 10 columns out, beyond the left front's reach
		water.update(0.35f, -100, -100, 100, 100);
		// Column 10 lies 10 × 0.2 = 2 m from the edge, inside the 6 × 0.35 = 2.1 m the right front
		// has run, so its velocity must be negative.
		assertTrue(water.waterColumns.get(10).velocity < 0);
		world.dispose();
	}
}
