/*
 * Counts down three seconds for AdManager, then dismisses its dialog and, if the gates still pass,
 * records the show and displays the interstitial.
 */
package net.brateto.ads;

import android.os.CountDownTimer;

final class InterstitialTimer extends CountDownTimer
{
	final AdManager owner;
	
	InterstitialTimer(AdManager adManager) {
		super(3000L, 1500L);
		owner = adManager;
	}

	@Override
	public final void onFinish() {
		owner.progressDialog.dismiss();
		if (owner.canShowInterstitial()) {
			owner.showCount++;
			owner.lastShownTime = System.currentTimeMillis();
			owner.interstitial.show();
		}
	}

	@Override
	public final void onTick(long millisUntilFinished)
	{
	}
}
