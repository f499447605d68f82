package net.brateto.hardbike.android;

import com.badlogic.gdx.graphics.Pixmap;

/**
 * Runs shareImage on the UI thread because it starts the share chooser activity.
 */
final class ShareImageTask implements Runnable {
	/**
	 * The launcher this task acts on.
	 */
	final AndroidLauncher androidLauncher;

	/**
	 * Screenshot as a Pixmap.
	 */
	private final Pixmap pixmap ;
	/**
	 * Text placed before the store link in the shared message.
	 */
	private final String text;

	/**
	 * Create the task with the screenshot and text to share.
	 *
	 * @param androidLauncher The launcher this task acts on.
	 * @param pixmap          The screenshot to share.
	 * @param text            The text to share.
	 */
	ShareImageTask(AndroidLauncher androidLauncher, Pixmap pixmap, String text) {
		this.androidLauncher = androidLauncher;
		this.pixmap = pixmap;
		this.text = text;
	}

	@Override
	public final void run() {
        androidLauncher.shareImage(pixmap, text);
    }
}
