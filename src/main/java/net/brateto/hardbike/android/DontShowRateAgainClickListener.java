/*
 * On click, sets the dontshowrateagain flag to true in shared preferences, commits it, and then
 * closes the given dialog.
 */
package net.brateto.hardbike.android;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;

final class DontShowRateAgainClickListener implements View.OnClickListener {

	private final SharedPreferences.Editor editor;

	private final Dialog dialog;

	DontShowRateAgainClickListener(SharedPreferences.Editor editor, Dialog dialog) {
		this.editor = editor;
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View view) {
		// With a null editor nothing is stored, but the dialog below is still dismissed.
		if (this.editor != null) {
			this.editor.putBoolean("dontshowrateagain", true);
			this.editor.commit();
		}
		this.dialog.dismiss();
	}
}
