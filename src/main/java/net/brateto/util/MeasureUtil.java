/*
 * Static helpers that turn race times and distances into display text, parse display text back
 * into numbers, and check that an asset file exists.
 */
package net.brateto.util;

import com.badlogic.gdx.Gdx;

/**
 * Texts for times and distances, and parsing them back. Times read "m:ss.cc" (65.32 s is
 * "1:05.32"), distances "12.34m" (truncated to centimetres, as MenuHooks shows the best distance).
 * The parsers also take a plain decimal such as the games service's display scores ("65.32",
 * "1234.50") and answer -1 for anything else ("?", "Not sign in", null).
 */
public final class MeasureUtil {

	private MeasureUtil() {
	}

	/** "m:ss.cc", rounded to hundredths: 65.32 gives "1:05.32", 4.5 gives "0:04.50". */
	public static String formatTime(float seconds) {
		// Rounding once to whole hundredths keeps the three fields consistent: 59.996 becomes 6000
		// hundredths and gives "1:00.00", not "0:60.00".
		int hundredths = Math.round(seconds * 100f);
		int minutes = hundredths / 6000;
		// Seconds within the minute: 6532 hundredths gives 6532 % 6000 = 532, and 532 / 100 = 5.
		int secs = hundredths % 6000 / 100;
		int frac = hundredths % 100;
		return minutes + ":" + (secs < 10 ? "0" : "") + secs + "." + (frac < 10 ? "0" : "") + frac;
	}

	/** Metres truncated to two decimals with an "m": 12.347 gives "12.34m", 5 gives "5.0m". */
	public static String formatMeters(float meters) {
		// The int cast truncates toward zero, so a negative distance also moves toward zero:
		// -1.239 gives -123 hundredths, which prints as "-1.23m".
		return (int) (meters * 100f) / 100f + "m";
	}

	/** Seconds from "m:ss.cc" or a plain decimal; -1 when the text is neither. */
	public static float parseSeconds(String text) {
		if (text == null) return -1;
		String t = text.trim();
		try {
			int colon = t.lastIndexOf(':');
			// Without a colon the whole text must be a plain decimal.
			if (colon < 0) return Float.parseFloat(t);
			// lastIndexOf takes the final colon, and the part before it must be a whole number:
			// "1:05.32" gives 1 * 60 + 5.32 = 65.32.
			return Integer.parseInt(t.substring(0, colon)) * 60 + Float.parseFloat(t.substring(colon + 1));
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/** Metres from "12.34m" or a plain decimal; -1 when the text is neither. */
	public static float parseMeters(String text) {
		if (text == null) return -1;
		String t = text.trim();
		// One trailing m is removed and then any spaces, so "12.34 m" also parses.
		if (t.endsWith("m")) t = t.substring(0, t.length() - 1).trim();
		try {
			return Float.parseFloat(t);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/** Whether the internal (asset) file exists. */
	public static boolean fileExists(String internalPath) {
		return Gdx.files.internal(internalPath).exists();
	}
}
