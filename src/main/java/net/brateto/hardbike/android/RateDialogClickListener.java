/*
 * Opens the app's store page from the rate dialog, sets dontshowrateagain only while a network
 * connection exists, and always dismisses the dialog. The editor is the one created in
 * AppRater.showRateDialogIfDue.
 */
package net.brateto.hardbike.android;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;

final class RateDialogClickListener implements View.OnClickListener {
		private final Context context;
		private final SharedPreferences.Editor editor;
		private final Dialog dialog;

		RateDialogClickListener(final Context context, final SharedPreferences.Editor editor, final Dialog dialog) {
			this.context = context;
			this.editor = editor;
			this.dialog = dialog;
		}
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
			try {
				context.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				// no store app on this device
			}
			// Offline, the flag stays unset, so the prompt can appear again on a later launch.
			if (AppRater.isNetworkConnected(context)) {
				if (editor != null) {
					editor.putBoolean("dontshowrateagain", true);
					editor.commit();
				}
			}
			dialog.dismiss();
		}
}
