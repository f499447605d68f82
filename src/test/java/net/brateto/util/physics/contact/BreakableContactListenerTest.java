/*
 * Hangs boxes from a static body by weld joints and takes one physics step so the joints carry the
 * boxes' weight. Each joint is then fed to checkJointLoad. The joint's user data sets its limits,
 * and joints without a ForceThreshold must be passed over. Only joints whose load passes a limit
 * may be queued in brokenJoints, and never twice.
 */
package net.brateto.util.physics.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.Box2D;
import com.badlogic.gdx.physics.box2d.Joint;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.physics.box2d.joints.WeldJointDef;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Joints that break on hard landings: a 1 kg box welded to a static body under gravity 10. */
public class BreakableContactListenerTest {
	/**
	 * This is one 60 Hz step; the same value goes to world.step and to checkJointLoad.
	 */
	private static final float DT = 1 / 60f;
	private World world;
	private Body ground;
	/**
	 * Each hang moves x 10 m to the right, so the boxes stay far apart and never touch.
	 */
	private float x;

	@Before
	public void setUp() {
		Box2D.init();
		world = new World(new Vector2(0, -10), true);
		ground = world.createBody(new BodyDef());
	}

	@After
	public void tearDown() {
		world.dispose();
	}

	/** Box of 1 kg welded to the ground at anchorOffset (x) from its centre. */
	private Joint hang(float anchorOffset, Object userData) {
		x += 10;
		BodyDef def = new BodyDef();
		def.type = BodyDef.BodyType.DynamicBody;
		def.position.set(x, 0);
		Body box = world.createBody(def);
		PolygonShape shape = new PolygonShape();
		shape.setAsBox(0.5f, 0.5f);
		// A 1 by 1 box at density 1 weighs 1 kg, so gravity 10 gives a load of 10 N.
		box.createFixture(shape, 1f);
		shape.dispose();
		WeldJointDef weld = new WeldJointDef();
		// The anchor sits anchorOffset from the box centre. An offset of 0 loads the joint with
		// force alone, while -1 adds a 1 m lever arm.
		weld.initialize(ground, box, new Vector2(x + anchorOffset, 0));
		Joint joint = world.createJoint(weld);
		joint.setUserData(userData);
		return joint;
	}

	@Test
	public void queuesAJointPastItsForceOnceAndIgnoresOthers() {
		BreakableContactListener listener = new BreakableContactListener(BreakableContactListener.DEFAULT_CAST);
		// the weight is 10 N, a squared force of about 100
		Joint weak = hang(0, new ForceThreshold(50, 1000));
		Joint strong = hang(0, new ForceThreshold(200, 1000));
		// Plain text and null user data carry no limits, so these two joints must never be queued.
		Joint other = hang(0, "not a threshold");
		Joint none = hang(0, null);
		world.step(DT, 8, 3);

		// The second pass over the same joints checks that a joint already queued is not added
		// again.
		for (int i = 0; i < 2; i++) {
			for (Joint j : new Joint[] { weak, strong, other, none }) listener.checkJointLoad(j, DT);
		}
		assertEquals(1, listener.brokenJoints.size);
		assertTrue(listener.brokenJoints.contains(weak, true));
	}

	@Test
	public void queuesAJointPastItsTorque() {
		BreakableContactListener listener = new BreakableContactListener(BreakableContactListener.DEFAULT_CAST);
		// welded 1 m beside its centre: a torque of about 10 N m, the force stays 10 N
		Joint offset = hang(-1, new ForceThreshold(1000, 5));
		// A torque of about 10 passes the limit of 5 but not 20, while the squared force of about
		// 100 stays under both limits of 1000.
		Joint stiff = hang(-1, new ForceThreshold(1000, 20));
		world.step(DT, 8, 3);

		listener.checkJointLoad(offset, DT);
		listener.checkJointLoad(stiff, DT);
		assertEquals(1, listener.brokenJoints.size);
		assertTrue(listener.brokenJoints.contains(offset, true));
	}
}
