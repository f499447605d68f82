/*
 * Declaration order is the number stored in maps, so reordering or inserting constants changes
 * what existing maps mean.
 */
package net.brateto.tiled;

/**
 * What a contact does to a controlled particle effect (ctpType).
 * Map properties name an action by its index in the order below, counting from 0.
 */
public enum ContactAction {
	Off, On, SetAtContactPoint, Invert, NewCenterOpponent, NewCenterOpponentWithZoom, NewAtContactPointWithThresholdSpeed;

	private static final ContactAction[] VALUES = values();

	/** The action with this index, or null for -1 and any other index out of range. */
	public static ContactAction fromIndex(int index) {
		// Example: 2 gives SetAtContactPoint.
		return index >= 0 && index < VALUES.length ? VALUES[index] : null;
	}
}
