// Stand-in for the obfuscated Play Games sign-in helper (GameHelper shape). A plain stand-in: no
// network, no real sign-in; signing in succeeds at once and tells the listener's b(), signing out
// tells its a().
package com.google.a.a.a;

import android.app.Activity;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Keeps the sign-in state of one activity.
 */
public class a_2 {
	private Activity activity;
	private final int clientFlags;
	private final GoogleApiClient client = new GoogleApiClient();
	private c listener;
	/** Connect (sign in) on start. */
	private boolean connectOnStart = true;
	private boolean signedIn;

	public a_2(Activity activity, int clientFlags) {
		this.activity = activity;
		this.clientFlags = clientFlags;
	}

	/** One-time setup; nothing to build here. */
	public void e() {
	}

	/** Sets the listener. */
	public void a(c listener) {
		this.listener = listener;
	}

	/** Sets whether a(Activity) signs in. */
	public void b(boolean connectOnStart) {
		this.connectOnStart = connectOnStart;
	}

	/** Whether a(Activity) signs in. */
	public boolean i() {
		return connectOnStart;
	}

	/** On start: signs in when connect-on-start is set, and tells the listener. */
	public void a(Activity activity) {
		this.activity = activity;
		if (connectOnStart) {
			signedIn = true;
			listener.b();
		}
	}

	/** Activity result; nothing to resolve here. */
	public void a(int requestCode, int responseCode) {
	}

	/** On stop: disconnects. */
	public void c() {
		signedIn = false;
	}

	/** Drops the session: signed out. */
	public void f() {
		signedIn = false;
	}

	/** Releases the activity and the listener. */
	public void d() {
		activity = null;
		listener = null;
	}

	/** The client for the Games calls. */
	public GoogleApiClient a() {
		return client;
	}

	/** Whether signed in. */
	public boolean b() {
		return signedIn;
	}

	/** Signs out, stops signing in on start, and tells the listener's a(). */
	public void g() {
		signedIn = false;
		connectOnStart = false;
		listener.a();
	}

	/** Sign-in started by the user: signed in at once, signs in on start from now, tells b(). */
	public void h() {
		signedIn = true;
		connectOnStart = true;
		listener.b();
	}
}
