/*
 * Reloads the next interstitial through its AdManager whenever a shown interstitial is closed.
 */
package net.brateto.ads;

import com.google.android.gms.ads.AdListener;

final class AdClosedListener extends AdListener  {
	final AdManager owner;

	AdClosedListener(AdManager adManager) {
		owner = adManager;
	}

	@Override
	public final void onAdClosed() {
		owner.loadInterstitial();
	}
}
