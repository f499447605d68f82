/*
 * Checks both halves of the codec: the XOR pass over raw bytes and the text encoding. The XOR test
 * uses the static key field and the explicit-key variant together, showing that one undoes the
 * other. The encoding test pins one exact output and a round trip through non-ASCII text.
 */
package net.brateto.tiled;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

/** The codec of the data files (maps, menus, the save). */
public class Base64Test {

	@Test
	public void xorWithTheKeyIsItsOwnInverseAndRepeatsTheKey() {
		// The key is static state shared by every caller, so it is replaced for the test and
		// restored in finally.
		String old = Base64.key;
		Base64.key = "net.brateto.hardbike.android";
		try {
			byte[] plain = "{\"lastBestTime\":65.32,\"soundOn\":true,\"worldBestTime\":\"?\"}".getBytes(StandardCharsets.UTF_8);
			byte[] key = Base64.key.getBytes();
			byte[] coded = plain.clone();
			Base64.xorWithKey(plain, coded);
			assertFalse(Arrays.equals(plain, coded));
			// past the key's end the key starts over
			assertEquals(plain[key.length] ^ key[0], coded[key.length]);
			byte[] back = coded.clone();
			// XOR applied twice with the same bytes restores the input, so xorCrypt with the key
			// reverses xorWithKey.
			Base64.xorCrypt(coded, back, key);
			assertArrayEquals(plain, back);
		} finally {
			Base64.key = old;
		}
	}

	@Test
	public void encodeIsStandardBase64OfUtf8AndDecodes() {
		// Two input bytes give three characters plus one '=' pad.
		assertEquals("aGk=", Base64.encode("hi"));
		String text = "Zeit 1:05.32 \u2013 Stra\u00dfe";
		// The en dash and sharp s are multi-byte in UTF-8, so the round trip must keep those
		// sequences whole.
		assertEquals(text, Base64.decode(Base64.encode(text)));
	}
}
