/*
 * Runnable that asks Android to open the store's details page for this app's package, then always
 * calls AppRater.disableRatePrompt on the same launcher.
 */
package net.brateto.hardbike.android;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

/**
 * Rate button: opens the store page for this package, then records the opt-out so the rate prompt
 * stops appearing.
 */
final class ResetScoresTask implements Runnable {
	/**
	 * The launcher this task acts on.
	 */
	final AndroidLauncher androidLauncher;

	ResetScoresTask(AndroidLauncher androidLauncher) {
		this.androidLauncher = androidLauncher;
	}

	@Override
	public final void run() {
		try {
			androidLauncher.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + androidLauncher.getPackageName())));
		} catch (ActivityNotFoundException e) {
			// no store app on this device
		}
		// This sits outside the try, so the prompt is switched off even when no store app could
		// take the intent.
		AppRater.disableRatePrompt(androidLauncher);
	}
}
