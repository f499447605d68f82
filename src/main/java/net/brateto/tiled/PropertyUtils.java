/*
 * Converts raw map property values, which may be numbers, booleans or text, into the type of the
 * given default, so a caller picks the result type through the default it passes. It also turns
 * colour names and hex text into libGDX Color values.
 */
package net.brateto.tiled;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Colors;
import com.badlogic.gdx.maps.MapProperties;

/** Reads map properties as the type of their default, and parses colour properties. */
public final class PropertyUtils {

	private PropertyUtils() {
	}

	/**
	 * Returns the property converted to the type of defaultValue: numbers and numeric text become
	 * Integer or Float, text becomes Boolean, anything becomes String for a String default. An
	 * absent key gives defaultValue; a null default gives the raw value.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getProperty(MapProperties props, String key, T defaultValue) {
		Object value = props.get(key);
		// Only an absent key or a stored null gives the default; a present value that fails to
		// parse throws instead.
		if (value == null) return defaultValue;
		// With a null default T is unchecked, so a stored value of the wrong type fails with
		// ClassCastException at the caller.
		if (defaultValue == null) return (T) value;
		if (defaultValue instanceof Float) {
			if (value instanceof Number) return (T) Float.valueOf(((Number) value).floatValue());
			// Non-numeric text such as "abc" throws NumberFormatException here.
			return (T) Float.valueOf(Float.parseFloat(value.toString().trim()));
		}
		if (defaultValue instanceof Integer) {
			// Floats are truncated toward zero: 2.9 gives 2 and -2.9 gives -2.
			if (value instanceof Number) return (T) Integer.valueOf(((Number) value).intValue());
			String text = value.toString().trim();
			try {
				return (T) Integer.valueOf(Integer.parseInt(text));
			} catch (NumberFormatException e) {
				// "1.0" and the like are read as a float and truncated
				return (T) Integer.valueOf((int) Float.parseFloat(text));
			}
		}
		if (defaultValue instanceof Boolean) {
			if (value instanceof Boolean) return (T) value;
			// Boolean.valueOf is true only for "true" in any case, so "yes" or "1" read as false.
			return (T) Boolean.valueOf(value.toString().trim());
		}
		if (defaultValue instanceof String) return (T) String.valueOf(value);
		return (T) value;
	}

	/**
	 * Looks the name up in libGDX's {@link Colors} (as given, then upper case, so "sky" finds SKY).
	 * Null for a null, empty or unknown name.
	 */
	public static Color parseNamedColor(String name) {
		if (name == null || name.isEmpty()) return null;
		Color color = Colors.get(name);
		if (color == null) color = Colors.get(name.toUpperCase());
		return color;
	}

	/** Parses "RRGGBBAA" hex (a leading '#' is allowed, as in Color.valueOf). Null for null or invalid text. */
	public static Color parseRgbaColor(String rgba) {
		if (rgba == null) return null;
		try {
			// Color.valueOf reads a 6-digit value as fully opaque; malformed text makes it throw,
			// and that is turned into null.
			return Color.valueOf(rgba.trim());
		} catch (RuntimeException e) {
			return null;
		}
	}
}
