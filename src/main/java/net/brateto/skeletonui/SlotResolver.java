package net.brateto.skeletonui;

import com.esotericsoftware.spine.Slot;

/**
 * Plays sounds, filters slots and localizes text. DefaultSlotResolver gives the neutral
 * answers.
 */
public interface SlotResolver
{
	long playSound(String name, float volume);

	boolean accepts(Slot slot, String label);

	String localize(String text);
}
