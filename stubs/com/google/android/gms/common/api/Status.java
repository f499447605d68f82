// Stand-in for Play services' common.api.Status (play-services is not served here).
package com.google.android.gms.common.api;

/**
 * The status of a result.
 */
public final class Status {
	private final int statusCode;

	public Status(int statusCode) {
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
