/*
 * Manages one banner and one interstitial ad. getBanner builds both on first use or after destroy,
 * along with a loading dialog, and requests the first interstitial. showWithCountdown checks the
 * gates, shows the dialog and starts an InterstitialTimer, which checks again and shows the ad.
 * Closing an ad reloads it through AdClosedListener, and both helpers read and write the
 * package-private fields. pause and destroy set paused, which blocks any show until getBanner or
 * resume clears it.
 */
package net.brateto.ads;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.CountDownTimer;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import net.brateto.tiled.Base64;

public final class AdManager {
	private boolean paused;
	InterstitialAd interstitial;
	ProgressDialog progressDialog;
	private long timerDelay;
	private CountDownTimer timer;
	private AdView banner = null;
	public boolean testMode = false;
	long lastShownTime = 0;
	private long lastRequestTime = 0;
	int showCount = 0;
	private String loadingMessage = "Please Wait...";

	public final AdView getBanner(Context context) {
		if (banner == null) {
			banner = new AdView(context);
			banner.setAdUnitId(Base64.decode("b1vTbcyWocy0bI/4mZf/mZb1nZb/nZCXlgv1oZv0mwCZmgCZlwn="));
			banner.setAdSize(AdSize.SMART_BANNER);
			// Test mode adds the emulator and one fixed device as test devices; otherwise a plain
			// request is sent.
			AdRequest adRequest = (testMode) ? new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).addTestDevice("1C76A40E5FDB9BBDDC5DCEE8A97B61AD").build() : new AdRequest.Builder().build();
			banner.loadAd(adRequest);
		}
		if (interstitial==null) {
            if (progressDialog==null) {
                progressDialog = new ProgressDialog(context);
            }
            progressDialog.setMessage(loadingMessage);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
			interstitial = new InterstitialAd(context);
			interstitial.setAdUnitId(Base64.decode("b1vTbcyWocy0bI/4mZf/mZb1nZb/nZCXlgv1oZnWnJjWlgz0lwf="));
			// Zero lets the first loadInterstitial pass its 30-second throttle at once.
			lastRequestTime = 0;
			// first interstitial becomes allowed 30 seconds from now instead of the full interval
			lastShownTime = System.currentTimeMillis()-180000L+30000L;
			showCount = 0;
			interstitial.setAdListener(new AdClosedListener(this));
			loadInterstitial();
		}
		paused = false;
		return banner;
	}
	
	/**
	 * progressDialog belongs to the destroyed activity, so it is dropped and a later getBanner
	 * builds a new one with a fresh interstitial.
	 */
	public final void destroy(){
		if (banner != null) {
			banner.destroy();
			banner = null;
		}
		if (interstitial != null) {
			interstitial = null;
		}
		if (timer!=null) {
			timer.cancel();
		}
		if(progressDialog!=null)progressDialog.dismiss();
		progressDialog = null;
		paused = true;
	}
	
	public final void pause() {
		if (banner != null) banner.pause();
		// Cancelling the countdown keeps a pending onFinish from showing an ad while paused;
		// resume does not restart it.
		if (timer!=null) timer.cancel();
		if(progressDialog!=null)progressDialog.dismiss();
		paused = true;
	}
	
	public final void resume() {
		if (banner != null) banner.resume();
		paused = false;
	}
	
	final void loadInterstitial() {
		// Requests go out at most once per 30 s (after a request at 10,000 ms the next may go at
		// 40,000 ms), and none go out once 5000 ads have been shown or while one is already
		// loaded.
		if (System.currentTimeMillis()-lastRequestTime>=30000L && showCount<5000 && !interstitial.isLoaded()) {
			lastRequestTime = System.currentTimeMillis();
			AdRequest adRequest = (testMode) ? new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).addTestDevice("1C76A40E5FDB9BBDDC5DCEE8A97B61AD").build() : new AdRequest.Builder().build();
			interstitial.loadAd(adRequest);
		}
	}
	
	public final void setBannerVisible(boolean visible) {
		if (banner != null) banner.setVisibility((visible) ? View.VISIBLE : View.GONE);
	}
	
	final boolean canShowInterstitial() {
		if (paused || interstitial==null || showCount>=5000) return false;
		if (interstitial.isLoaded()) {			
			// Shows are spaced 180,000 ms apart; because lastShownTime is set back 150,000 ms at
			// creation, the first show passes 30,000 ms later.
			return System.currentTimeMillis()-lastShownTime >= 180000L;
		} else {
			// The ad is not loaded yet, so a throttled load is started and the caller is told no.
			loadInterstitial();
		}
		return false;
	}

	// shows a progress dialog and displays the interstitial when the countdown ends
	public final boolean showWithCountdown() {
		if (canShowInterstitial()) {
			// The timer is reused only if it exists and was built for 3000 ms; timerDelay starts
			// at 0, so the first call builds one, and cancelling restarts any running countdown
			// from the full three seconds.
			boolean newTimer = (timerDelay != 3000L);
			if (timer != null) {
                timer.cancel();
			} else newTimer = true;
			timerDelay = 3000L;
			if (newTimer) {
				timer = new InterstitialTimer(this);
			}
			if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
			timer.start();
			return true;
		}
		return false;
	}
}
