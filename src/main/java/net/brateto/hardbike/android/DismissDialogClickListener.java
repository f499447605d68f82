/*
 * Closes the dialog passed to the constructor each time the view this listener is attached to is
 * clicked.
 */
package net.brateto.hardbike.android;

import android.app.Dialog;
import android.view.View;

final class DismissDialogClickListener implements View.OnClickListener {

	private final Dialog dialog;

	DismissDialogClickListener(Dialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View view) {
		this.dialog.dismiss();
	}
}
