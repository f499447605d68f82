package net.brateto.skeletonui;

import com.esotericsoftware.spine.Slot;

/**
 * Neutral resolver: plays no sound and returns -1, accepts every slot, and returns text unchanged.
 */
final class DefaultSlotResolver implements SlotResolver {
	@Override
	public final long playSound(String name, float volume) {
		return -1L;
	}

	@Override
	public final boolean accepts(Slot slot, String key) {
		return true;
	}

	@Override
	public final String localize(String text) {
		return text;
	}
}
