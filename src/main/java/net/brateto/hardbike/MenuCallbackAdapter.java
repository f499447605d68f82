package net.brateto.hardbike;

import net.brateto.skeletonui.SlotTouchProcessor;

/**
 * Forwards slot touches to the manager's MenuCallback. A press goes to onPress and a release goes
 * to onAction.
 */
final class MenuCallbackAdapter extends SlotTouchProcessor {
    final MenuManager manager;
    
    MenuCallbackAdapter(MenuManager manager) {
        this.manager=manager;
    }

    @Override
    public final boolean onPress(String slotName) {
        if (slotName != null) {
            manager.callback.onPress(slotName); 
        } 
        // Every press is reported as handled, even without a slot. The callback's result is
        // ignored.
        return true; 
    } 
    
    @Override
    public final boolean onRelease(String slotName){
        boolean handled = false;
        if (slotName != null) { 
            manager.callback.onAction(slotName); 
            handled = true;
        } 
        return handled; 
    }

}
