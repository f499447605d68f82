// Stand-in for Play services' common.api.Releasable (play-services is not served here).
package com.google.android.gms.common.api;

/**
 * A result holding data that is released after use.
 */
public interface Releasable {
	void release();
}
