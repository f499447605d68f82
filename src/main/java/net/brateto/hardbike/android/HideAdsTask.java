package net.brateto.hardbike.android;

final class HideAdsTask implements Runnable {
	/**
	 * The launcher this task acts on.
	 */
	final AndroidLauncher androidLauncher;

	/**
	 * Create the task for the given launcher.
	 *
	 * @param androidLauncher The launcher this task acts on.
	 */
	HideAdsTask(AndroidLauncher androidLauncher) {
		this.androidLauncher = androidLauncher;
	}

	@Override
	public final void run() {
		// adManager is null after onDestroy.
		if (androidLauncher.adManager != null) {
			androidLauncher.adManager.setBannerVisible(false);
		}
	}
}
