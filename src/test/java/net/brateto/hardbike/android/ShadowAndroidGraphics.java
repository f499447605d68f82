/*
 * Robolectric shadow that replaces three methods of libGDX's Android graphics backend, so the
 * launcher can be built, paused and destroyed in tests without a GPU.
 */
package net.brateto.hardbike.android;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the GPU under Robolectric: libGDX's AndroidGraphics asks native EGL whether GL ES 2
 * is there, which Robolectric does not have. The GL surface never runs here, so pause and destroy
 * must not wait for a frame from the GL thread.
 */
@Implements(className = "com.badlogic.gdx.backends.android.AndroidGraphics", isInAndroidSdk = false)
public class ShadowAndroidGraphics {
	/**
	 * Always true, so the original check against native EGL never runs.
	 */
	@Implementation
	protected boolean checkGL20() {
		return true;
	}

	@Implementation
	protected void pause() {
	}

	@Implementation
	protected void destroy() {
	}
}
