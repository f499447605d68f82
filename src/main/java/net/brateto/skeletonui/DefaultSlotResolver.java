package net.brateto.skeletonui;

import com.esotericsoftware.spine.Slot;

/**
 * Neutral resolver: a delay of -1, accepts every slot, and returns text unchanged.
 */
final class DefaultSlotResolver implements SlotResolver {
	@Override
	public final long getDelay(String echo, float mPos) {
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
