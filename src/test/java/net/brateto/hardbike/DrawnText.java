/*
 * Collects every string the game's font lays out into a static list. record uses reflection to
 * replace the font's private glyph cache with a subclass whose addText appends the text and then
 * lays it out as usual. Call record once the font exists and before the frames to be watched; it
 * also empties the list.
 */
package net.brateto.hardbike;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.BitmapFontCache;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;

import net.brateto.text.FontRenderer;

/** For the game tests: the texts the game draws with its font (HUD, prompts, menus), in order. */
final class DrawnText {
	static final List<String> texts = new ArrayList<String>();

	private DrawnText() {
	}

	/** Gives the game's font a glyph cache that records every text handed to it. */
	static void record() throws Exception {
		BitmapFont font = (BitmapFont) GameProbe.field(FontRenderer.getInstance(), "font");
		// Looked up on BitmapFont itself, because the field is private there.
		Field cache = BitmapFont.class.getDeclaredField("cache");
		cache.setAccessible(true);
		cache.set(font, new BitmapFontCache(font, font.usesIntegerPositions()) {
			@Override
			public GlyphLayout addText(CharSequence str, float x, float y) {
				texts.add(str.toString());
				return super.addText(str, x, y);
			}
		});
		texts.clear();
	}
}
