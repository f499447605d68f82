package net.brateto.tiled;

/**
 * What a contact does to a controlled joint's motor (ctjType).
 * Map properties name an action by its index in the order below, counting from 0.
 */
public enum MotorMode {
	InvertMotor, EnableMotor, DisableMotor;

	private static final MotorMode[] VALUES = values();

	/** The action with this index, or null for -1 and any other index out of range. */
	public static MotorMode fromIndex(int index) {
		return index >= 0 && index < VALUES.length ? VALUES[index] : null;
	}
}
