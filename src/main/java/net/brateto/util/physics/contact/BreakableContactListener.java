/*
 * Checks joints against break limits carried in their user data and collects the ones to break.
 * checkJointLoad is meant to be called for each joint with the step's dt. The converter given to
 * the constructor decides which joints have limits at all, and DEFAULT_CAST covers user data that
 * is itself a ForceThreshold.
 */
package net.brateto.util.physics.contact;

import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.Joint;
import com.badlogic.gdx.utils.Array;

import net.brateto.util.Transformer;

/**
 * Finds joints loaded past their {@link ForceThreshold} and queues them. The owner destroys the
 * queued fixtures, bodies and joints after each world step and then clears the queues.
 */
public class BreakableContactListener {
	/** Safe cast of joint user data: a ForceThreshold, or null for anything else. */
	public static final Transformer<ForceThreshold, Object> DEFAULT_CAST = o -> o instanceof ForceThreshold ? (ForceThreshold) o : null;

	/** Fixtures to destroy after the step. */
	public Array<Fixture> fixtures = new Array<Fixture>();
	/** Bodies to destroy after the step. */
	public Array<Body> bodies = new Array<Body>();
	/** Joints to destroy after the step; each joint is queued at most once. */
	public Array<Joint> brokenJoints = new Array<Joint>();

	/** Turns joint user data into its ForceThreshold, or null for joints that never break. */
	final Transformer<ForceThreshold, Object> converter;

	/**
	 * The raw Transformer parameter accepts a converter with any declared types; one that returns
	 * something other than a ForceThreshold fails with a ClassCastException at the convert call.
	 */
	@SuppressWarnings("unchecked")
	public BreakableContactListener(Transformer converter) {
		this.converter = converter;
	}

	/**
	 * Queues the joint in brokenJoints when its reaction force over the step dt (squared length)
	 * or its absolute reaction torque is greater than the joint's threshold.
	 */
	public void checkJointLoad(Joint joint, float dt) {
		// destroying a joint twice crashes natively
		if (brokenJoints.contains(joint, true)) return;
		ForceThreshold threshold = converter.convert(joint.getUserData());
		if (threshold == null) return;
		// dt must be the step's non-zero time; Box2D multiplies the step's impulses by invDt to
		// get force and torque.
		float invDt = 1f / dt;
		// Comparing the squared length with a squared limit avoids a square root: a limit of 100
		// breaks at any force above 10.
		if (joint.getReactionForce(invDt).len2() > threshold.reactionForceLength2Resistance
			|| Math.abs(joint.getReactionTorque(invDt)) > threshold.reactionTorqueResistance) {
			brokenJoints.add(joint);
		}
	}
}
