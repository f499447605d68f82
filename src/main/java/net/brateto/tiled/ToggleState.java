/*
 * Two-valued toggle action read from map properties by index, where an index out of range, such as
 * -1, stands for toggling.
 */
package net.brateto.tiled;

/**
 * What a contact does to a controlled light (ctlType); null toggles it.
 * Map properties name an action by its index in the order below, counting from 0.
 */
public enum ToggleState {
	Off, On;

	private static final ToggleState[] VALUES = values();

	/** The action with this index, or null for -1 and any other index out of range. */
	public static ToggleState fromIndex(int index) {
		// Example: 1 gives On, and 2 gives null.
		return index >= 0 && index < VALUES.length ? VALUES[index] : null;
	}
}
