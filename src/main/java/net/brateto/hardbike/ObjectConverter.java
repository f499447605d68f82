package net.brateto.hardbike;

import net.brateto.util.Transformer;
import net.brateto.util.physics.contact.BreakableContactListener;
import net.brateto.util.physics.contact.ForceThreshold;

final class ObjectConverter implements Transformer {

    final GameScreen screen;
    
    ObjectConverter(GameScreen screen) {
        this.screen = screen;
    }

    /**
     * An Object[] yields its first element, and an empty array or a first element that is no
     * ForceThreshold throws. Anything else goes through DEFAULT_CAST, which gives null for a value
     * that is no ForceThreshold.
     */
    @Override
    public final Object convert(Object userData) {
        if (userData instanceof Object[]) {
            return (ForceThreshold) ((Object[]) userData)[0];
        }
        return BreakableContactListener.DEFAULT_CAST.apply(userData);
    }
}
