/*
 * Decides on each call whether to show a rate-the-app dialog, keeping a launch count, the
 * first-launch time and a do-not-show flag in the apprater preferences. The dialog offers rate,
 * later and never buttons; once the flag is set, no more launches are counted and no prompt is
 * shown.
 */
package net.brateto.hardbike.android;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class AppRater {
	public static void showRateDialogIfDue(Context context) {
		final SharedPreferences prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
		if (!prefs.getBoolean("dontshowrateagain", false) ) {
			SharedPreferences.Editor editor = prefs.edit();
	
			// Increment launch counter
			long launch_count = prefs.getLong("launch_count", 0);
			launch_count++;
			editor.putLong("launch_count", launch_count);
	
			// Get date of first launch
			Long date_firstlaunch = prefs.getLong("date_firstlaunch", 0);
			// 0 means no first launch is stored yet, so the current time is taken and saved.
			if (date_firstlaunch == 0) {
				date_firstlaunch = System.currentTimeMillis();
				editor.putLong("date_firstlaunch", date_firstlaunch);
			}
	
			// Wait at least 3 days and 7 launches before prompting
			if (launch_count >= 7) {
				// 1000*60*60*24*3 is 259,200,000 ms, three days, still inside int range.
				if (System.currentTimeMillis() >= date_firstlaunch + (1000 * 60 * 60 * 24 * 3)) {
					// When offline nothing is shown; the count keeps growing, so the check is made
					// again on every later launch.
					if (isNetworkConnected(context)) {
						final Dialog dialog = new Dialog(context);
						dialog.setTitle(context.getString(R.string.rate) + context.getString(R.string.app_name) + " Game?");
	
						LinearLayout ll = new LinearLayout(context);
						ll.setOrientation(LinearLayout.VERTICAL);
	
						TextView tv = new TextView(context);
						tv.setText(context.getString(R.string.rateinfo1) + context.getString(R.string.app_name) + context.getString(R.string.rateinfo2));
						tv.setWidth(240);
						tv.setPadding(4, 0, 4, 10);
						ll.addView(tv);
	
						Button b1 = new Button(context);
						b1.setText(context.getString(R.string.rate) + context.getString(R.string.app_name));
						// The rate and never listeners get this same editor; the commit below
						// writes the counters first, and their own later commit adds the flag.
						b1.setOnClickListener(new RateDialogClickListener(context, editor, dialog));
						ll.addView(b1);
	
						Button b2 = new Button(context);
						b2.setText(context.getString(R.string.ratelater));
						b2.setOnClickListener(new DismissDialogClickListener(dialog));
						ll.addView(b2);
	
						Button b3 = new Button(context);
						b3.setText(context.getString(R.string.ratedeny));
						b3.setOnClickListener(new DontShowRateAgainClickListener(editor, dialog));
						ll.addView(b3);
	
						dialog.setContentView(ll);
						dialog.show();
					}
				}
			}
	
			editor.commit();
		}
	}
	
	// Disable the rate prompt
	public static void disableRatePrompt(Context context) {
		// The flag is set only while a connection exists; offline, the call does nothing.
		if (isNetworkConnected(context)) {
			final SharedPreferences prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
			if (!prefs.getBoolean("dontshowrateagain", false) ) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("dontshowrateagain", true);
				editor.commit();
			}
		}
	}
	
	/**
	 * Checks to see if the device is connected to a network.
	 */
	static boolean isNetworkConnected(Context context) {
	    NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
	            .getActiveNetworkInfo();
	    // With no active network, or one not connected, the result is false.
	    return networkInfo != null && networkInfo.isConnected();
	}
}
