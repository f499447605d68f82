/*
 * Reflection helpers over GameHarness for reading the running game. settled measures time in the
 * current screen state. field and setField reach private fields up the class chain. menu, slot and
 * text walk the menu controller's skeleton actors. recorder builds proxy audio objects that log
 * the names of the methods called on them.
 */
package net.brateto.hardbike;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.List;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.physics.box2d.Body;
import com.esotericsoftware.spine.Slot;

import net.brateto.skeletonui.SkeletonActor;
import net.brateto.skeletonui.SlotResolver;
import net.brateto.skeletonui.SlotTouchProcessor;

/** Reads the running game for the game tests: private fields, the shown menu and its slots. */
abstract class GameProbe extends GameHarness {
	/** A cap for fast machines; the tests stop by themselves after a few hundred frames here. */
	static final int FRAMES = 3000;
	/**
	 * lastState starts at -99, which is none of the states the tests use, so the first call counts
	 * as entering a state.
	 */
	private int lastState = -99, since;
	/** Seconds in the current state, and whether this frame entered it; see settled. */
	float stateTime;
	boolean entered;

	/**
	 * Call once per frame. Answers the frames since the screen has been in its state for half a
	 * second (its menu has come in), or -1 before that.
	 */
	int settled(GameScreen s, int frame) {
		entered = s.state != lastState;
		if (entered) {
			lastState = s.state;
			stateTime = 0;
			since = -1;
		} else stateTime += Gdx.graphics.getDeltaTime();
		// since is set once per state, on the first frame whose stateTime reaches 0.5. At 60 fps
		// that is about 30 frames after entering; that frame answers 0 and the next one answers 1.
		if (since < 0 && stateTime >= 0.5f) since = frame;
		return since < 0 ? -1 : frame - since;
	}

	static Object field(Object o, String name) throws Exception {
		return declared(o, name).get(o);
	}

	static void setField(Object o, String name, Object value) throws Exception {
		declared(o, name).set(o, value);
	}

	private static Field declared(Object o, String name) throws NoSuchFieldException {
		// Walks up the superclasses so inherited private fields are found; the first class that
		// declares the name wins.
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	static float wheelX(GameScreen s) throws Exception {
		return ((Body) field(s, "wheelBody")).getPosition().x;
	}

	static MenuState menu(GameScreen s) throws Exception {
		return ((MenuManager) field(s, "menuController")).state;
	}

	/** The shown menu's slot with this label. */
	static Slot slot(GameScreen s, String label) throws Exception {
		SlotTouchProcessor listener = (SlotTouchProcessor) field(field(s, "menuController"), "listener");
		// Searches every skeleton actor of the current listener, comparing the label field of each
		// slot that has an actor.
		for (SkeletonActor actor : listener.getSkeletonActors())
			for (Slot slot : actor.skeleton.getSlots())
				if (slot.getSlotActor() != null && label.equals(field(slot.getSlotActor(), "label"))) return slot;
		throw new AssertionError("no slot " + label + " in " + menu(s));
	}

	/** The text the shown menu draws in the slot with this label, or null when it hides the slot. */
	static String text(GameScreen s, String label) throws Exception {
		Slot slot = slot(s, label);
		SlotResolver r = (SlotResolver) field(owner(s, slot), "callbacks");
		// The owning actor's callbacks decide whether the slot is shown, and the text is localized
		// as the game would draw it.
		return r.accepts(slot, label) ? r.localize(slot.getSlotActor().text) : null;
	}

	private static SkeletonActor owner(GameScreen s, Slot slot) throws Exception {
		SlotTouchProcessor listener = (SlotTouchProcessor) field(field(s, "menuController"), "listener");
		for (SkeletonActor actor : listener.getSkeletonActors())
			if (actor.skeleton.getSlots().contains(slot, true)) return actor;
		throw new AssertionError();
	}

	/** An audio object (Music, Sound) that records the names of the methods called on it. */
	@SuppressWarnings("unchecked")
	static <T> T recorder(Class<T> type, List<String> calls) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
			calls.add(method.getName());
			Class<?> r = method.getReturnType();
			// Primitive float, long and boolean returns need non-null values to unbox; Sound.play
			// gets 1 as its id.
			if (r == float.class) return 0f;
			if (r == long.class) return 1L;
			if (r == boolean.class) return false;
			return null;
		});
	}
}
