package net.brateto.skeletonui;

import com.esotericsoftware.spine.Slot;

/**
 * Supplies a delay, slot filtering and text localization. DefaultSlotResolver gives the neutral
 * answers.
 */
public abstract interface SlotResolver
{
	public abstract long getDelay(String paramString, float paramFloat);

	public abstract boolean accepts(Slot paramSlot, String paramString);

	public abstract String localize(String paramString);
}
