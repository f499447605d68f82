package net.brateto.hardbike;

import com.esotericsoftware.spine.Slot;

import net.brateto.skeletonui.SlotResolver;

/**
 * Fallback used when no hooks are given. It shows every slot, leaves text unchanged and returns -1
 * for every sound.
 */
final class DefaultMenuHooks implements SlotResolver {

    final MenuManager manager;
    
    DefaultMenuHooks(MenuManager manager) {
        this.manager=manager;
    }

    @Override
    public final boolean accepts(Slot slot, String slotName) {
        return true;
    }

    @Override
    public final String localize(String slotKey) {
        return slotKey;
    }

    @Override
    public final long playSound(String slotName, float volume) {
            return -1;
    }

}
