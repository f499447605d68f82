package net.brateto.hardbike.android;

final class ShowAdsTask implements Runnable {
	/**
	 * The launcher this task acts on.
	 */
	final AndroidLauncher androidLauncher;

	/**
	 * Create the task for the given launcher.
	 *
	 * @param androidLauncher The launcher this task acts on.
	 */
	ShowAdsTask(AndroidLauncher androidLauncher) {
		this.androidLauncher = androidLauncher;
	}

	@Override
	public final void run() {
		// adManager is null after onDestroy.
		if (androidLauncher.adManager != null) {
			if (!androidLauncher.adManager.showWithCountdown()) {
				// The banner is shown only when showWithCountdown() returns false.
				androidLauncher.adManager.setBannerVisible(true);
			}
		}
	}
}
