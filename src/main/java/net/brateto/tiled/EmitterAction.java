/*
 * Contact actions for bodies, numbered by declaration order; maps store that number, so constants
 * must keep their positions.
 */
package net.brateto.tiled;

/**
 * What a contact does to a controlled body (ctbType).
 * Map properties name an action by its index in the order below, counting from 0.
 */
public enum EmitterAction {
	Stop, Destroy, InvertDirection;

	private static final EmitterAction[] VALUES = values();

	/** The action with this index, or null for -1 and any other index out of range. */
	public static EmitterAction fromIndex(int index) {
		// Example: 2 gives InvertDirection, 3 gives null.
		return index >= 0 && index < VALUES.length ? VALUES[index] : null;
	}
}
