/*
 * Static helpers for the game's data files: a repeating-key XOR and Base64 text conversion through
 * libGDX's Base64Coder. The XOR methods need key set first and dst at least as long as src.
 */
package net.brateto.tiled;

import com.badlogic.gdx.utils.Base64Coder;

import java.nio.charset.StandardCharsets;

/**
 * Codec for the game's data files: standard Base64 text of UTF-8 strings, and a repeating-key XOR
 * that is its own inverse, so the same call encrypts and decrypts.
 */
public class Base64 {

	/** Shared XOR key, set once by MainGame to the package name. */
	public static String key;

	/** Writes src XOR pass, the key repeated over the whole length, into dst. */
	public static void xorCrypt(byte[] src, byte[] dst, byte[] pass) {
		for (int i = 0; i < src.length; i++) {
			// Byte i uses pass byte i mod pass length, so a 3-byte pass maps src bytes 0,1,2,3 to
			// pass bytes 0,1,2,0.
			dst[i] = (byte) (src[i] ^ pass[i % pass.length]);
		}
	}

	/** xorCrypt with the bytes of {@link #key}. */
	public static void xorWithKey(byte[] src, byte[] dst) {
		xorCrypt(src, dst, key.getBytes());
	}

	/** Standard Base64 text of the string's UTF-8 bytes. */
	public static String encode(String text) {
		return Base64Coder.encodeString(text);
	}

	/** Inverse of {@link #encode(String)}. */
	public static String decode(String text) {
		return new String(Base64Coder.decode(text), StandardCharsets.UTF_8);
	}
}
