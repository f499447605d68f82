/*
 * Body helpers: the edge and width methods forward to BodyBounds, and cloneBody builds a second
 * body in the source's world from the source's current state and fixtures. Every clone is appended
 * to the static cache, and nothing in this class removes clones from it.
 */
package net.brateto.util.physics.contact;

import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.Filter;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.utils.Array;

/**
 * Edges and width of a body (from {@link BodyBounds}) and copies of bodies.
 */
public final class BodyHelper {
	/**
	 * The bodies made by {@link #cloneBody(Body)}. They belong to the world they were made in, so
	 * the owner clears this together with that world.
	 */
	public static final Array<Body> cache = new Array<Body>();

	private BodyHelper() {
	}

	/** Body-local left edge of all fixtures. */
	public static float leftEdge(Body body) {
		return BodyBounds.left(body);
	}

	/** Body-local right edge of all fixtures. */
	public static float rightEdge(Body body) {
		return BodyBounds.right(body);
	}

	/** Width of all fixtures; the spacing at which copies of a ground body are laid side by side. */
	public static float groundWidth(Body body) {
		return BodyBounds.width(body);
	}

	/**
	 * A new body in the same world, with the source's type, transform, velocities and BodyDef flags
	 * and a copy of each fixture (shape, density, friction, restitution, sensor flag, filter).
	 * The fixture shapes are copied by Box2D when the fixture is created.
	 */
	public static Body cloneBody(Body source) {
		BodyDef def = new BodyDef();
		def.type = source.getType();
		// Copied into the def's own vectors with set, because libGDX reuses the vectors that
		// getPosition and getLinearVelocity return.
		def.position.set(source.getPosition());
		def.angle = source.getAngle();
		def.linearVelocity.set(source.getLinearVelocity());
		def.angularVelocity = source.getAngularVelocity();
		def.linearDamping = source.getLinearDamping();
		def.angularDamping = source.getAngularDamping();
		def.allowSleep = source.isSleepingAllowed();
		def.awake = source.isAwake();
		def.fixedRotation = source.isFixedRotation();
		def.bullet = source.isBullet();
		def.active = source.isActive();
		def.gravityScale = source.getGravityScale();
		// Body user data is not carried over, and the fixtures below get none either.
		Body body = source.getWorld().createBody(def);

		// One FixtureDef serves every fixture; each pass overwrites all of its fields, so no value
		// carries over from one fixture to the next.
		FixtureDef fixtureDef = new FixtureDef();
		Array<Fixture> fixtures = source.getFixtureList();
		for (int i = 0; i < fixtures.size; i++) {
			Fixture fixture = fixtures.get(i);
			fixtureDef.shape = fixture.getShape();
			fixtureDef.density = fixture.getDensity();
			fixtureDef.friction = fixture.getFriction();
			fixtureDef.restitution = fixture.getRestitution();
			fixtureDef.isSensor = fixture.isSensor();
			Filter filter = fixture.getFilterData();
			// The filter is copied field by field into the def's own Filter rather than sharing
			// the source's object.
			fixtureDef.filter.categoryBits = filter.categoryBits;
			fixtureDef.filter.maskBits = filter.maskBits;
			fixtureDef.filter.groupIndex = filter.groupIndex;
			body.createFixture(fixtureDef);
		}
		// Recorded so that clones can be found and removed together with their world.
		cache.add(body);
		return body;
	}
}
