// Stand-in for the obfuscated Play Games sign-in helper's listener (GameHelperListener shape).
// A plain stand-in: no network, no real sign-in.
package com.google.a.a.a;

/**
 * Told about sign-in changes.
 */
public interface c {
	/** Sign-in failed, or the player signed out. */
	void a();

	/** The player is signed in. */
	void b();
}
