/*
 * Plain mutable pair of break limits that BreakableContactListener reads after converting a
 * joint's user data; the joint breaks when either limit is exceeded.
 */
package net.brateto.util.physics.contact;

/**
 * Break limits of a joint, carried as its user data (or as element 0 of an Object[] user data).
 * The values come from the map keys reactionForceLength2Resistance and reactionTorqueResistance.
 */
public class ForceThreshold {
	/** Limit on the squared length of the joint's reaction force. */
	public float reactionForceLength2Resistance;
	/** Limit on the absolute reaction torque of the joint. */
	public float reactionTorqueResistance;

	/**
	 * The values are stored as given, so the force limit must already be squared.
	 */
	public ForceThreshold(float reactionForceLength2Resistance, float reactionTorqueResistance) {
		this.reactionForceLength2Resistance = reactionForceLength2Resistance;
		this.reactionTorqueResistance = reactionTorqueResistance;
	}
}
