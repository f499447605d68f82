// Stand-in for Play services' common.api.PendingResult (play-services is not served here). No
// network: the result is already known, so it is delivered at once.
package com.google.android.gms.common.api;

/**
 * A result that is ready when created.
 */
public class PendingResult<R extends Result> {
	private final R result;

	public PendingResult(R result) {
		this.result = result;
	}

	/** Delivers the result to the callback at once, on the calling thread. */
	public void setResultCallback(ResultCallback<? super R> callback) {
		// Called within this call, while the real one calls back later.
		callback.onResult(result);
	}
}
