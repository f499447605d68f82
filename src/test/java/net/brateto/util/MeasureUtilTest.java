/*
 * Pins the round trip between seconds or metres and their score texts. Times print as minutes,
 * two-digit seconds and hundredths. Metres print truncated to hundredths with an m suffix. Both
 * parsers also take plain decimals and yield 0 or less for placeholder or missing text.
 */
package net.brateto.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Score texts: what GameScreen, MenuHooks and SubmitScoreTask format and parse back. */
public class MeasureUtilTest {

	@Test
	public void timeTextRoundTripsAndCarriesIntoMinutes() {
		// 65.32 s is 1 minute and 5.32 s; the seconds get a leading zero.
		assertEquals("1:05.32", MeasureUtil.formatTime(65.32f));
		assertEquals(65.32f, MeasureUtil.parseSeconds("1:05.32"), 0.001f);
		assertEquals("0:04.50", MeasureUtil.formatTime(4.5f));
		// rounding to hundredths carries over the seconds into the minutes
		assertEquals("1:00.00", MeasureUtil.formatTime(59.996f));
		// 754.07 s is 12 minutes and 34.07 s, and its text must parse back to within 0.001.
		assertEquals(754.07f, MeasureUtil.parseSeconds(MeasureUtil.formatTime(754.07f)), 0.001f);
	}

	@Test
	public void meterTextIsTruncatedAndParsesBack() {
		// 12.347 gives 12.34, not the rounded 12.35.
		assertEquals("12.34m", MeasureUtil.formatMeters(12.347f));
		assertEquals(12.34f, MeasureUtil.parseMeters("12.34m"), 0.0001f);
		assertEquals(5f, MeasureUtil.parseMeters(MeasureUtil.formatMeters(5f)), 0f);
	}

	@Test
	public void displayScoresAsPlainDecimalsParse() {
		// the games service's display scores ("%.2f" of the stored value)
		assertEquals(65.32f, MeasureUtil.parseSeconds("65.32"), 0.001f);
		assertEquals(1234.5f, MeasureUtil.parseMeters("1234.50"), 0.001f);
	}

	@Test
	public void placeholdersParseToNoScore() {
		// callers treat 0 or less as "no world best": GameScreen.setState, SubmitScoreTask
		for (String text : new String[] { "?", "Not sign in", null, "" }) {
			// Each placeholder, null and empty text included, must parse without throwing.
			assertTrue(text, MeasureUtil.parseSeconds(text) <= 0);
			assertTrue(text, MeasureUtil.parseMeters(text) <= 0);
		}
	}
}
