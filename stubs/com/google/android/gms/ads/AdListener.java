// Stand-in for Google Mobile Ads' AdListener (play-services-ads is not served here). No real ads.
package com.google.android.gms.ads;

/**
 * Ad events; subclasses override the ones they need.
 */
public class AdListener {
	/** Called when a shown ad has been closed. */
	public void onAdClosed() {
	}
}
