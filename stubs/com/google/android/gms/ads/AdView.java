// Stand-in for Google Mobile Ads' AdView (play-services-ads is not served here). A plain, empty
// view: no network, no real ads.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/**
 * Banner view. It keeps its unit id and size, and loading shows nothing.
 */
public class AdView extends View {
	private String adUnitId;
	private AdSize adSize;

	public AdView(Context context) {
		super(context);
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdSize(AdSize adSize) {
		this.adSize = adSize;
	}

	/** Nothing is requested: the view stays empty. */
	public void loadAd(AdRequest request) {
	}

	/**
	 * Empty here; the real AdView pauses, resumes and destroys its ad.
	 */
	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
	}
}
