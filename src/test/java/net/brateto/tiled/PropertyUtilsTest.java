/*
 * Pins how PropertyUtils.getProperty converts a stored map property to the type of the default it
 * is given, and how the two colour parsers treat good and bad text. Numbers, numeric text and
 * booleans are each read against float, int, boolean and String defaults, and a null default turns
 * conversion off. The colour cases cover null, empty and malformed input, which must give null
 * rather than throw.
 */
package net.brateto.tiled;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.maps.MapProperties;

import org.junit.Test;

/** Map property reads as TileBody and GameScreen make them. */
public class PropertyUtilsTest {

	/**
	 * Takes alternating keys and values; an odd count makes keyValues[i + 1] throw
	 * ArrayIndexOutOfBoundsException.
	 */
	private static MapProperties props(Object... keyValues) {
		MapProperties p = new MapProperties();
		for (int i = 0; i < keyValues.length; i += 2) p.put((String) keyValues[i], keyValues[i + 1]);
		return p;
	}

	@Test
	public void numbersAndNumericTextTakeTheDefaultsType() {
		MapProperties p = props("text", " 1.5 ", "int", 3, "float", 2.7f, "intText", "7", "floatText", "1.0");
		// Surrounding spaces do not stop " 1.5 " from reading as 1.5.
		assertEquals(Float.valueOf(1.5f), PropertyUtils.getProperty(p, "text", 1f));
		assertEquals(Float.valueOf(3f), PropertyUtils.getProperty(p, "int", 0f));
		// a float read as an int is truncated, also from text such as "1.0"
		assertEquals(Integer.valueOf(2), PropertyUtils.getProperty(p, "float", 0));
		assertEquals(Integer.valueOf(7), PropertyUtils.getProperty(p, "intText", 0));
		assertEquals(Integer.valueOf(1), PropertyUtils.getProperty(p, "floatText", 0));
	}

	@Test
	public void booleansFromTextOrBoolean() {
		MapProperties p = props("text", "true", "bool", Boolean.TRUE, "other", "yes");
		assertEquals(Boolean.TRUE, PropertyUtils.getProperty(p, "text", false));
		assertEquals(Boolean.TRUE, PropertyUtils.getProperty(p, "bool", false));
		// The text "yes" is not read as true: it gives false although the default is true, so a
		// present value wins over the default.
		assertEquals(Boolean.FALSE, PropertyUtils.getProperty(p, "other", true));
	}

	@Test
	public void absentKeyGivesDefaultStringDefaultStringifiesNullDefaultGivesRawValue() {
		MapProperties p = props("with", 2, "name", "sky");
		// An absent key returns the default as given.
		assertEquals(Float.valueOf(4f), PropertyUtils.getProperty(p, "missing", 4f));
		assertNull(PropertyUtils.getProperty(p, "missing", null));
		// TileBody reads a joint trigger as text first ("2" or "1,3"), then as an int
		assertEquals("2", PropertyUtils.getProperty(p, "with", "0"));
		// A null default returns the very stored object, unconverted.
		assertSame(p.get("name"), PropertyUtils.getProperty(p, "name", null));
	}

	@Test
	public void colourParsersAnswerNullForMissingOrBadText() {
		assertNull(PropertyUtils.parseNamedColor(null));
		assertNull(PropertyUtils.parseNamedColor(""));
		assertNull(PropertyUtils.parseNamedColor("nosuchcolour"));
		assertEquals(Color.SKY, PropertyUtils.parseNamedColor("sky"));
		assertNull(PropertyUtils.parseRgbaColor(null));
		assertNull(PropertyUtils.parseRgbaColor("zz"));
		// "zz" is too short and "gg0000ff" has eight characters but non-hex digits; both give
		// null.
		assertNull(PropertyUtils.parseRgbaColor("gg0000ff"));
		// The leading # is accepted and the last byte is alpha: 0x80 / 255 is about 0.502.
		assertEquals(new Color(1, 0, 0, 0x80 / 255f), PropertyUtils.parseRgbaColor("#ff000080"));
	}
}
