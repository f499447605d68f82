// Stand-in for Google Mobile Ads' AdSize (play-services-ads is not served here). No real ads.
package com.google.android.gms.ads;

/**
 * Banner size. Only the smart banner is used.
 */
public final class AdSize {
	/**
	 * Carries no width or height, unlike the library's smart banner, which is full width with an
	 * automatic height.
	 */
	public static final AdSize SMART_BANNER = new AdSize();

	private AdSize() {
	}
}
