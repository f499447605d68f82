/*
 * Builds one static body with a chain fixture and a circle sensor fixture, then checks the edge
 * and width helpers and cloneBody against it. The body sits off the origin and is rotated, so
 * results taken in world space would differ from body space. cloneBody must put the copy in the
 * same world and register it in the static BodyHelper.cache. It must also copy the type and
 * transform, plus each fixture's material, sensor flag and filter, in order.
 */
package net.brateto.util.physics.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.Box2D;
import com.badlogic.gdx.physics.box2d.ChainShape;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.World;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The looping ground: GameScreen lays clones of the ground body groundWidth apart. */
public class BodyHelperTest {
	/**
	 * The world and ground are rebuilt before every test.
	 */
	private World world;
	private Body ground;

	@Before
	public void setUp() {
		// This loads the Box2D natives, which must happen before a World is created.
		Box2D.init();
		// The cache is static, so it is emptied before and after each test to keep other tests'
		// clones out of the contains check.
		BodyHelper.cache.clear();
		world = new World(new Vector2(0, -10), true);
		BodyDef def = new BodyDef();
		def.position.set(3, 1);
		def.angle = 0.3f; // the width is measured in body space, not rotated
		ground = world.createBody(def);
		ChainShape chain = new ChainShape();
		// The vertices span x -4 to 5 in body space.
		chain.createChain(new float[] { -4, 0, 0, -1, 5, 0.5f });
		FixtureDef fd = new FixtureDef();
		fd.shape = chain;
		fd.friction = 0.7f;
		fd.restitution = 0.1f;
		fd.filter.categoryBits = 4;
		fd.filter.maskBits = 9;
		fd.filter.groupIndex = -2;
		ground.createFixture(fd);
		// createFixture copies the shape, so the shape can be freed right away.
		chain.dispose();
		CircleShape circle = new CircleShape();
		// The circle is centred at 5.5 with radius 1, so it reaches 6.5, past the chain's last
		// vertex at 5; the right edge therefore comes from the circle.
		circle.setPosition(new Vector2(5.5f, 0));
		circle.setRadius(1f);
		fd.shape = circle;
		// The same FixtureDef is reused, so the circle keeps the chain's friction, restitution and
		// filter but gets its own sensor flag and density.
		fd.isSensor = true;
		fd.density = 2f;
		ground.createFixture(fd);
		circle.dispose();
	}

	@After
	public void tearDown() {
		BodyHelper.cache.clear();
		// Disposing the world frees its bodies, the clone included.
		world.dispose();
	}

	@Test
	public void groundWidthSpansAllFixturesInBodySpace() {
		// chain from x -4, circle to 5.5 + 1
		assertEquals(-4f, BodyHelper.leftEdge(ground), 1e-5f);
		assertEquals(6.5f, BodyHelper.rightEdge(ground), 1e-5f);
		// The width is 6.5 - (-4) = 10.5.
		assertEquals(10.5f, BodyHelper.groundWidth(ground), 1e-5f);
	}

	@Test
	public void cloneBodyCopiesTransformAndEveryFixture() {
		Body clone = BodyHelper.cloneBody(ground);
		assertNotSame(ground, clone);
		assertSame(world, clone.getWorld());
		assertTrue(BodyHelper.cache.contains(clone, true));
		assertEquals(ground.getType(), clone.getType());
		// Both must sit at (3, 1).
		assertEquals(ground.getPosition(), clone.getPosition());
		assertEquals(0.3f, clone.getAngle(), 1e-6f);
		assertEquals(2, clone.getFixtureList().size);
		assertEquals(BodyHelper.groundWidth(ground), BodyHelper.groundWidth(clone), 1e-5f);
		// Fixtures are compared by index, so the clone must keep the original order.
		for (int i = 0; i < 2; i++) {
			Fixture a = ground.getFixtureList().get(i), b = clone.getFixtureList().get(i);
			assertEquals(a.getType(), b.getType());
			assertEquals(a.getDensity(), b.getDensity(), 0f);
			assertEquals(a.getFriction(), b.getFriction(), 0f);
			assertEquals(a.getRestitution(), b.getRestitution(), 0f);
			assertEquals(a.isSensor(), b.isSensor());
			assertEquals(a.getFilterData().categoryBits, b.getFilterData().categoryBits);
			assertEquals(a.getFilterData().maskBits, b.getFilterData().maskBits);
			assertEquals(a.getFilterData().groupIndex, b.getFilterData().groupIndex);
		}
	}
}
