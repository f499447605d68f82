// Stand-in for Play services' GoogleApiClient (play-services is not served here). A plain
// handle: no network, no real connection.
package com.google.android.gms.common.api;

/**
 * The client handed to the Games calls. It holds nothing.
 */
public class GoogleApiClient {
	/**
	 * Public here; the real class is abstract and built with its Builder.
	 */
	public GoogleApiClient() {
	}
}
