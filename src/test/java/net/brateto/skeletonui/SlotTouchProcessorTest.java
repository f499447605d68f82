/*
 * Checks how SlotTouchProcessor turns touch down, drag and up on registered SkeletonActor views
 * into press and release callbacks, slot down flags, tints and check-button selection. Two
 * skeletons are built from JSON strings placed in SkeletonActor.skeletonOverrides, using an atlas
 * region with no texture. Gdx.graphics is a proxy that only reports the screen size. The anonymous
 * processor records every callback as text in events, which each test compares with the expected
 * order. Gdx globals are saved before each test and restored after it.
 */
package net.brateto.skeletonui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Files;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasRegion;
import com.badlogic.gdx.utils.GdxNativesLoader;
import com.badlogic.gdx.utils.ObjectMap;
import com.esotericsoftware.spine.Slot;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Menu touches on two skeleton views (a 1334x750 screen, no GL: only the screen size is
 * answered). Every button is 100 px wide at screen y 375: view one has play at x 167, back at
 * 467, top at 767 and the check button modeTime at 1067; view two has under at 767 (below top)
 * and the check button modeDistance at 1217.
 */
public class SlotTouchProcessorTest {
	/**
	 * Half of 750, the vertical middle of every button.
	 */
	private static final int Y = 375;
	/**
	 * Gdx globals and the override map are static and shared, so their earlier values are kept
	 * here and put back in tearDown.
	 */
	private Graphics oldGraphics;
	private Files oldFiles;
	private ObjectMap<String, String> oldOverrides;
	private SkeletonActor one, two;
	/**
	 * Both callbacks log and return true; the tests read events to see which callbacks fired and
	 * in what order.
	 */
	private final List<String> events = new ArrayList<String>();
	private final SlotTouchProcessor touch = new SlotTouchProcessor() {
		@Override
		public boolean onPress(String label) {
			events.add("press " + label);
			return true;
		}

		@Override
		public boolean onRelease(String label) {
			events.add("release " + label);
			return true;
		}
	};

	/**
	 * Builds a Spine skeleton JSON with one root bone and, for each name and x pair, a slot
	 * showing the 100x100 btn region at that x in the default skin. With the view centered, x -500
	 * lands at 667 - 500 = 167.
	 */
	private static String skeleton(String... slotsAndX) {
		StringBuilder slots = new StringBuilder(), skin = new StringBuilder();
		for (int i = 0; i < slotsAndX.length; i += 2) {
			// Leaving out the comma before the first entry keeps the arrays valid JSON.
			String sep = i == 0 ? "" : ",";
			slots.append(sep).append("{\"name\":\"").append(slotsAndX[i]).append("\",\"bone\":\"root\",\"attachment\":\"btn\"}");
			skin.append(sep).append('"').append(slotsAndX[i]).append("\":{\"btn\":{\"x\":").append(slotsAndX[i + 1])
				.append(",\"width\":100,\"height\":100}}");
		}
		return "{\"bones\":[{\"name\":\"root\"}],\"slots\":[" + slots + "],\"skins\":{\"default\":{" + skin + "}}}";
	}

	@Before
	public void setUp() {
		GdxNativesLoader.load(); // the camera's matrix code
		oldGraphics = Gdx.graphics;
		oldFiles = Gdx.files;
		oldOverrides = SkeletonActor.skeletonOverrides;
		Gdx.graphics = (Graphics) Proxy.newProxyInstance(Graphics.class.getClassLoader(), new Class<?>[] { Graphics.class },
			(proxy, method, args) -> {
				if (method.getName().equals("getWidth")) return 1334;
				if (method.getName().equals("getHeight")) return 750;
				// Every other method returns its return type's default value (0 or false), read
				// from a one-element array, or null for objects and void.
				Class<?> r = method.getReturnType();
				return r.isPrimitive() && r != void.class ? Array.get(Array.newInstance(r, 1), 0) : null;
			});
		Gdx.files = new Lwjgl3Files();
		// a region without a texture: the views here are touched, never drawn
		AtlasRegion region = new AtlasRegion(null, 0, 0, 0, 0) {
			@Override
			public void setRegion(int x, int y, int width, int height) {
			}
		};
		// Named btn to match the attachment in the JSON.
		region.name = "btn";
		TextureAtlas atlas = new TextureAtlas();
		atlas.getRegions().add(region);
		SkeletonActor.skeletonOverrides = new ObjectMap<String, String>();
		// Slot names carry the kind before the comma and the label after it; the tests find slots
		// by the label alone.
		SkeletonActor.skeletonOverrides.put("test/one.json",
			skeleton("button,play", "-500", "button,back", "-200", "button,top", "100", "checkbutton,modeTime", "400"));
		SkeletonActor.skeletonOverrides.put("test/two.json", skeleton("button,under", "100", "checkbutton,modeDistance", "550"));
		one = new SkeletonActor(null, atlas, "test/one.json", 1334, 750, false, false, Pivot.CENTER);
		two = new SkeletonActor(null, atlas, "test/two.json", 1334, 750, false, false, Pivot.CENTER);
		one.setCallbacks(SkeletonActor.defaultCallbacks);
		two.setCallbacks(SkeletonActor.defaultCallbacks);
		// one is registered first, so where its buttons overlap those of two, it wins the hit.
		touch.addSkeletonActor(one);
		touch.addSkeletonActor(two);
	}

	@After
	public void tearDown() {
		Gdx.graphics = oldGraphics;
		Gdx.files = oldFiles;
		SkeletonActor.skeletonOverrides = oldOverrides;
	}

	/**
	 * Finds a slot by its actor label; an unknown label fails the test with that label.
	 */
	private static Slot slot(SkeletonActor view, String label) {
		for (Slot s : view.skeleton.getSlots()) {
			if (s.getSlotActor().label.equals(label)) return s;
		}
		throw new AssertionError(label);
	}

	private void tap(int x) {
		// Pointer 0 and button 0: a single-finger tap at one point.
		touch.touchDown(x, Y, 0, 0);
		touch.touchUp(x, Y, 0, 0);
	}

	@Test
	public void tapOnAButtonPressesThenReleasesIt() {
		tap(167);
		assertEquals(Arrays.asList("press play", "release play"), events);
		assertFalse(slot(one, "play").down);
		assertEquals("the pressed tint is gone", slot(one, "play").getData().getColor(), slot(one, "play").getColor());
	}

	@Test
	public void tapOutsideEveryButtonReportsTheEmptyLabel() {
		// 667 falls in the gap between back (417 to 517) and top (717 to 817), so both callbacks
		// get an empty label.
		tap(667);
		assertEquals(Arrays.asList("press ", "release "), events);
	}

	@Test
	public void overlappingViewsReportOnlyTheFirstHit() {
		// At 767 both top in one and under in two go down, but only top is reported; under is
		// raised on release without a callback.
		touch.touchDown(767, Y, 0, 0);
		assertTrue(slot(one, "top").down);
		assertTrue(slot(two, "under").down);
		touch.touchUp(767, Y, 0, 0);
		assertEquals(Arrays.asList("press top", "release top"), events);
		assertFalse(slot(two, "under").down);
	}

	@Test
	public void slidingOntoAnotherButtonReleasesNeither() {
		touch.touchDown(167, Y, 0, 0);
		// Dragging from play onto back raises play, and lifting on back then releases nothing.
		touch.touchDragged(467, Y, 0);
		assertFalse(slot(one, "play").down);
		touch.touchUp(467, Y, 0, 0);
		assertEquals(Arrays.asList("press play"), events);
	}

	@Test
	public void onlyOneCheckButtonStaysSelectedAcrossViews() {
		Slot time = slot(one, "modeTime"), distance = slot(two, "modeDistance");
		// A check button reports only the press; it becomes selected, turns green and becomes its
		// view's pressedSlot.
		tap(1067);
		// selecting is not a release
		assertEquals(Arrays.asList("press modeTime"), events);
		assertTrue(time.selected);
		assertEquals(Color.GREEN, time.getColor());
		assertSame(time, one.pressedSlot);

		// Selecting modeDistance in view two deselects modeTime in view one and restores its
		// colour.
		tap(1217);
		assertTrue(distance.selected);
		assertSame(distance, two.pressedSlot);
		assertFalse(time.selected);
		assertEquals(time.getData().getColor(), time.getColor());
	}

	@Test
	public void tappingTheSelectedCheckButtonReleasesAndDeselectsIt() {
		// The second tap on a selected check button presses it again, then releases and deselects
		// it.
		tap(1067);
		tap(1067);
		assertEquals(Arrays.asList("press modeTime", "press modeTime", "release modeTime"), events);
		assertFalse(slot(one, "modeTime").selected);
	}
}
