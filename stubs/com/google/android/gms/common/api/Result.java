// Stand-in for Play services' common.api.Result (play-services is not served here). No network.
package com.google.android.gms.common.api;

/**
 * The result of an API call.
 */
public interface Result {
	Status getStatus();
}
