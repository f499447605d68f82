// Stand-in for Google Mobile Ads' InterstitialAd (play-services-ads is not served here). No
// network, no real ads: loading succeeds at once and showing only reports the ad as closed.
package com.google.android.gms.ads;

import android.content.Context;

/**
 * Full-screen ad. loadAd marks it loaded; show clears that and reports onAdClosed to the listener.
 */
public final class InterstitialAd {
	private final Context context;
	private String adUnitId;
	private AdListener listener;
	private boolean loaded;

	public InterstitialAd(Context context) {
		this.context = context;
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	/** Marks the ad loaded; nothing is requested. */
	public void loadAd(AdRequest request) {
		loaded = true;
	}

	public boolean isLoaded() {
		return loaded;
	}

	/** Shows nothing real: the ad counts as shown and closed at once. */
	public void show() {
		loaded = false;
		if (listener != null) {
			// Called at once, while the real ad calls onAdOpened first and onAdClosed only when
			// dismissed.
			listener.onAdClosed();
		}
	}
}
