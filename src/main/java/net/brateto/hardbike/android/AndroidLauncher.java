/*
 * Hosts the libGDX game in a full-screen activity with an ad banner laid over it, and implements
 * Platform so the game can show ads, share screenshots, submit scores and read world best scores.
 * Platform calls post small Runnable tasks to the UI thread; those tasks and the Games result
 * callback share this activity's package-private fields, such as outbox, the best-score texts and
 * the sign-in flags. Pending scores live in the Outbox, which is loaded in onCreate, saved on
 * every onPause and uploaded to Google Play Games when uploadPendingScores runs. A request to open
 * a Games screen while signed out only sets a flag, which b() acts on later.
 */
package net.brateto.hardbike.android;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.badlogic.gdx.graphics.Pixmap;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import net.brateto.ads.AdManager;
import net.brateto.hardbike.MainGame;
import net.brateto.platform.Platform;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class AndroidLauncher extends AndroidApplication implements com.google.a.a.a.c, Platform {
	  /** Client used to interact with Google Games. */
    protected com.google.a.a.a.a_2 gameHelper;
    /**
     * Passed unchanged to the gameHelper constructor in onCreate.
     */
    protected int clientFlags = 1;
    final int RC_SIGN_IN = 9001;
    /**
     * Both the leaderboards and the achievements screens are started with this code, so
     * onActivityResult handles the return from either one.
     */
    final int RC_REQUEST_LEADERBOARD = 5000;

    
    private SharedPreferences prefs;
    private boolean autoSignIn;

    /**
     * Set true only by a reconnect-required result in onActivityResult; cleared by a cancelled
     * result and by b(). While true, uploads are skipped and the menu offers sign-in.
     */
    boolean signInFailed;
    /**
     * True from launching a Games screen until its result arrives; onStart reads it to choose how
     * to call gameHelper.
     */
    boolean awaitingGamesUi = false;

    /**
     * Consumed by b(): if still set when it runs, b() opens the leaderboards and clears it.
     */
    boolean openLeaderboardsOnSignIn = false;
    private boolean openAchievementsOnSignIn = false;
    /**
     * Holds "?" until a score loads, "Not sign in" when signed out, or the display text from
     * LeaderboardResultCallback; the game reads it through getBestTime.
     */
    String bestTimeText = "?";
    String bestDistanceText = "?";
    

    /**
     * 0 means nothing has been uploaded since onCreate; otherwise it is the time of the last
     * upload and drives the 10-second throttle.
     */
    private long lastUploadTime;

    /**
     * True while onCreate runs, so onPrepareOptionsMenu does not touch gameHelper before it
     * exists.
     */
    private boolean initializing;
    private int versionCode;
    Outbox outbox;
	AdManager adManager;
	
	/**
	 * Kept between shares, so a share with a null pixmap can still attach the last saved
	 * screenshot.
	 */
	File shareImageFile;
    

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		signInFailed = false;
		initializing = true;
		
		// requestWindowFeature must come before any content is set, so these window settings
		// precede setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		
		adManager = new AdManager();
		adManager.testMode = false;
		AdView adView = adManager.getBanner(this);
		
		AndroidApplicationConfiguration cfg = new AndroidApplicationConfiguration();
        cfg.useAccelerometer = false;
        cfg.useCompass = false;
		
        View gv = initializeForView(new MainGame(getPackageName(), this), cfg);
        RelativeLayout.LayoutParams adViewLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		adViewLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		adViewLayout.addRule(RelativeLayout.ALIGN_LEFT);
		
		RelativeLayout layout = new RelativeLayout(this);
		layout.addView(gv);
		// Added after the game view so the banner draws on top of it, pinned to the top-left
		// corner.
		layout.addView(adView, adViewLayout);
		
		// Hidden until the game calls showAds.
		adManager.setBannerVisible(false);
		setContentView(layout);
		
		try {
			versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// fall back to 0 if the package info is unavailable
			versionCode = 0;
		}
		
		outbox = Outbox.loadLocal(this);
		// The world-best texts start from the values saved at the last pause rather than "?".
		bestTimeText = outbox.lastWorldTime;
		bestDistanceText = outbox.lastWorldDistance;
		
        prefs = getSharedPreferences("hardestbkie", MODE_PRIVATE);

        if (gameHelper == null) {
        	gameHelper = new com.google.a.a.a.a_2(this, clientFlags);
        	gameHelper.e();
        }
        // On first run the stored value defaults to true; onPause writes it back whenever
        // gameHelper.i() has changed.
        autoSignIn = prefs.getBoolean("autosignin", true); 
        gameHelper.b(autoSignIn);
        gameHelper.a((com.google.a.a.a.c) this);
        
        // Counts this launch toward the rate prompt and may show the dialog.
        AppRater.showRateDialogIfDue(this);
        
        lastUploadTime = 0;
        // Cleared last, so the options menu only uses gameHelper once it is fully set up.
        initializing = false;
	}
	
	@Override
    protected void onPause() {
        if (adManager != null) {
        	adManager.pause();
        }
        if (gameHelper != null) {
        	// Writes the preference only when gameHelper.i() differs from the stored value.
        	if (autoSignIn ^ gameHelper.i()) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("autosignin", gameHelper.i());
                editor.commit();
                autoSignIn = gameHelper.i();
            }
        }
        // Copies the current world texts into the outbox before saving, so the next onCreate shows
        // them before any load.
        outbox.lastWorldDistance = bestDistanceText;
        outbox.lastWorldTime = bestTimeText;
        Outbox.saveLocal(outbox, this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adManager != null) {
        	adManager.resume();
        }
    }
    
    @Override
    public void onStart() {
        super.onStart();
        if (gameHelper != null) {
        	// While a Games screen is awaiting its result, the value of gameHelper.i() is kept,
        	// b(false) is set around the a(this) call, and the kept value is restored afterwards.
        	if (awaitingGamesUi) {
            	boolean connectOnStart = gameHelper.i();
            	gameHelper.b(false);
            	gameHelper.a((Activity) this);
            	gameHelper.b(connectOnStart);
        		
        	} else {
        		gameHelper.a((Activity) this);
        	}
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (gameHelper != null) {
        	gameHelper.c();
        }
    }
    
    @Override
	protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
		super.onActivityResult(requestCode, responseCode, intent);
		// Every result, not only those of the Games screens, is passed to gameHelper before the
		// handling below.
		gameHelper.a(requestCode, responseCode);
				
		if (requestCode == RC_REQUEST_LEADERBOARD) {
			awaitingGamesUi = false;	
	    
		    // A reconnect-required result marks sign-in as failed and shows "Not sign in" in both
		    // score texts; any other result calls gameHelper.a(this) again.
		    if (responseCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED) {
		    	signInFailed = true;
		        gameHelper.c();
		        gameHelper.f();
		        bestTimeText = "Not sign in";
		        bestDistanceText = "Not sign in";
            } else {
            	gameHelper.a((Activity) this);
            }
		}
		
		// A cancelled result of any request clears signInFailed, so menu visibility and uploads
		// again depend only on gameHelper.b().
		if (responseCode == RESULT_CANCELED) {
			signInFailed = false;
		}
	}


	@Override
    protected void onDestroy() {
        if (adManager != null) {
            adManager.destroy();
            adManager = null;
        }
        if (gameHelper != null) {
        	gameHelper.d();
        }
        // Set to null even when it was already null, so later null checks in onStart and onStop
        // skip it.
        gameHelper = null;
        super.onDestroy();
    }    
    
	@Override
	public final int getVersionCode() {
		return versionCode;
	}
	
	/**
	 * Show Leaderboards screen, signing in first if needed.
	 */
	@Override
    public final void showLeaderboards() {
        openLeaderboardsOnSignIn = true;
        try {
        	// Platform methods may be called off the UI thread, so each one posts a task; the
        	// Games, ad and Intent calls then run on the UI thread.
        	runOnUiThread(new ShowLeaderboardsTask(this));
        } catch (Exception e) {}
    }
	

	@Override
    public final void showAds() {
        try {
        	runOnUiThread(new ShowAdsTask(this));
        } catch (Exception e) {}
    }
	
	@Override
    public final void hideAds() {
        try {
        	runOnUiThread(new HideAdsTask(this));
        } catch (Exception e) {}
    }

	@Override
	public final void a() {
		openLeaderboardsOnSignIn = false;
		openAchievementsOnSignIn = false;
		bestTimeText = "Not sign in";
		bestDistanceText = "Not sign in";
	}
	
	
    /**
     * Called when the user signed in to Google Games. Uploads pending scores,
     * opens a requested Games screen and loads the best world scores.
     */
	@Override
    public final void b() {
    	// Until loadBestScore replaces them, the time text is "?" while the distance text shows
    	// the last stored world distance.
    	bestTimeText = "?";
    	bestDistanceText = outbox.lastWorldDistance;
    	signInFailed = false;

        // uploadPendingScores still applies its own sign-in and 10-second checks, so items may
        // stay pending.
        if (!outbox.isEmpty()) {
            uploadPendingScores();
        }
        
        // Only one screen opens: the leaderboards take precedence when both were requested, and
        // both flags are cleared afterwards either way.
        if (openLeaderboardsOnSignIn) {
        	startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(gameHelper.a()), RC_REQUEST_LEADERBOARD);
        	awaitingGamesUi = true;
        } else if (openAchievementsOnSignIn) {
        	startActivityForResult(Games.Achievements.getAchievementsIntent(gameHelper.a()), RC_REQUEST_LEADERBOARD);
        	awaitingGamesUi = true;
        }

        openLeaderboardsOnSignIn = false;
        openAchievementsOnSignIn = false;

        loadBestScore(R.string.leaderboard_best_distance);
        loadBestScore(R.string.leaderboard_best_time);
    }
	
	

	/**
	 * Submit pending high scores to Google Games and increment the
	 * achievements that were reached.
	 */
	final void uploadPendingScores() {
	    // Returns early when gameHelper.b() is false, sign-in failed, or the last upload was under
	    // 10000 ms ago; the outbox is left untouched, so its items wait for a later call.
	    if (!gameHelper.b() || signInFailed) {
	        return;
	    } else if (System.currentTimeMillis() - lastUploadTime < 10000) {
	        return;
	    } else if (lastUploadTime == 0) {
	    	Toast.makeText(this, getString(R.string.upload_info), Toast.LENGTH_SHORT).show();
	    }
	    // Stamped before submitting, so any further call within the next 10 seconds returns early.
	    lastUploadTime = System.currentTimeMillis();

	    // Scores are sent as hundredths, truncated to a long: a distance of 123.456 becomes 12345.
	    // The field is then set to -1, which isEmpty treats as nothing to send.
	    if (outbox.scoreDistance > 0) {
	        Games.Leaderboards.submitScore(gameHelper.a(),
	            getString(R.string.leaderboard_best_distance),
	            (long) (outbox.scoreDistance * 100));
	        outbox.scoreDistance = -1;
	    }

	    if (outbox.scoreTime > 0) {
	        Games.Leaderboards.submitScore(gameHelper.a(),
	            getString(R.string.leaderboard_best_time),
	            (long) (outbox.scoreTime * 100));
	        outbox.scoreTime = -1;
	    }

	    // Each reached achievement is sent as a single increment and its flag cleared, so it is
	    // not sent again unless updateArchievements sets it anew.
	    if (outbox.score100) {
	    	Games.Achievements.increment(gameHelper.a(), getString(R.string.achievement_beginer), 1);
	        outbox.score100 = false;
	    }
	    
	    if (outbox.score200) {
	    	Games.Achievements.increment(gameHelper.a(), getString(R.string.achievement_good), 1);
	        outbox.score200 = false;
	    }
	    
	    if (outbox.score500) {
	    	Games.Achievements.increment(gameHelper.a(), getString(R.string.achievement_biker), 1);
	        outbox.score500 = false;
	    }
	    
	    if (outbox.score1000) {
	    	Games.Achievements.increment(gameHelper.a(), getString(R.string.achievement_experience_biker), 1);
	        outbox.score1000 = false;
	    }

	    if (outbox.score2000) {
	    	Games.Achievements.increment(gameHelper.a(), getString(R.string.achievement_super_racer), 1);
	        outbox.score2000 = false;
	    }
	}

	@Override
    public final synchronized String getBestTime() {
        return bestTimeText;
    }

	@Override
    public final synchronized String getBestDistance() {
        return bestDistanceText;
    }
	
	/**
	 * The callback puts the top score's display text into bestDistanceText or bestTimeText, chosen
	 * by the resource id, and records the time in the outbox; RefreshScoresTask uses that time to
	 * allow a reload only after 300000 ms (five minutes).
	 */
	void loadBestScore(int leaderboardName) {
	    // The string resource id goes to the callback, which uses it to choose which text to fill.
	    // Loads only the top public all-time score
	    Games.Leaderboards.loadTopScores(gameHelper.a(), getString(leaderboardName), 2, 0, 1)
	        .setResultCallback(new LeaderboardResultCallback(this, leaderboardName));

	}
	
	@Override
    public final void submitScore(boolean time, float score) {
        try {
        	// The task takes the score before the time flag, the reverse of this method's
        	// parameter order.
        	runOnUiThread(new SubmitScoreTask(this, score, time));
        } catch (Exception e) {}
    }
	
	@Override
	public final void refreshScores() {
		try {
			runOnUiThread(new RefreshScoresTask(this));
        } catch (Exception e) {}	
	}
	
	@Override
	public final void resetScores() {
        try {
            runOnUiThread(new ResetScoresTask(this));
        } catch (Exception e) {}		
	}

	@Override
	public final void shareScreenshot(Pixmap pixmap, String text) {
		try {
        	runOnUiThread(new ShareImageTask(this, pixmap, text));
        } catch (Exception e) {}
	}
	
	/**
	 * Returns the written file, or null when external storage is not mounted, the app's pictures
	 * directory is unavailable or writing fails; each call overwrites the same studioBike.jpg.
	 */
	private File saveScreenshot(Bitmap bitmap) {
		File screen = null;
		String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        File picsDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
	        if (picsDir != null) {
	        	String name = picsDir.getAbsolutePath() + "/studioBike.jpg";
	        	File file = new File(name);
	            try (FileOutputStream out = new FileOutputStream(file)) {
	                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
	                out.flush();
	                screen = file;
	            } catch (FileNotFoundException e) {
	                Log.e("Hardest Bike", e.getMessage(), e);
	            } catch (IOException e) {
	            	Log.e("Hardest Bike", e.getMessage(), e);
	            }
	        }
	    }
	    return screen;
	}
	
	/**
	 * With a null pixmap no new image is made: the file from an earlier share is attached if it
	 * still exists, otherwise a text-only share is sent.
	 */
	protected final void shareImage(Pixmap pixmap, String text) {
		if (pixmap != null) {
			int w = pixmap.getWidth();
			int h = pixmap.getHeight();
			int[] pixels = new int[w * h];
			// Convert RGBA pixels to ARGB
		    for (int y = 0; y < h; y++) {
		        for (int x = 0; x < w; x++) {
		            int pixel = pixmap.getPixel(x, y);
		            // Example: 0x11223344 gives a=0x44, r=0x11, g=0x22, b=0x33, which packs to
		            // 0x44112233.
		            int a = pixel & 0xff;
		            int r = (pixel & 0xff000000) >>> 24;
		            int g = (pixel & 0xff0000) >>> 16;
		            int b = (pixel & 0xff00) >>> 8;
		            int argb = (a << 24) | (r << 16) | (g << 8) | b;
		            pixels[y * w + x] = argb;
		        }
		    }
		   
			Bitmap bitmap = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
			
			shareImageFile = saveScreenshot(bitmap);
			// The pixmap is disposed here once converted, so the caller must not use it after
			// shareScreenshot.
			pixmap.dispose();
		}
		String appUrl = "Hardest Bike is pretty cool. Check it out on Google Play Games. See if you can beat my score! \nhttp://play.google.com/store/apps/details?id=" + getPackageName();		
		Intent intent = new Intent(Intent.ACTION_SEND);
		
		if (shareImageFile != null && shareImageFile.exists()) {
			intent.setType("image/jpeg");            
	        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shareImageFile));
	        // The caller's text is joined directly to the message with no separator.
	        intent.putExtra(Intent.EXTRA_TEXT, text +  appUrl);
	        intent.putExtra(Intent.EXTRA_SUBJECT, "Hardest Bike");
		} else {
	        intent.setType("text/plain");
	        intent.putExtra(Intent.EXTRA_TEXT, text +  appUrl);
	        intent.putExtra(Intent.EXTRA_SUBJECT, "Hardest Bike");
        }
		startActivity(Intent.createChooser(intent, "Share via"));
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.score_menu, menu);
	    return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {
	    // While initializing, the menu is neither updated nor shown, because false is returned.
	    if (!initializing) {
	        boolean isSignedIn = gameHelper.b();
	        MenuItem item;
	        item = menu.findItem(R.id.sign_in);
	        // The two items are exact opposites: sign-in shows when signInFailed is true or
	        // gameHelper.b() is false, sign-out in every other case.
	        if (item != null) item.setVisible(signInFailed || !isSignedIn);
	        item = menu.findItem(R.id.sign_out);
	        if (item != null) item.setVisible(isSignedIn && !signInFailed);
	    }
	    return !initializing;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    if (item == null) return false;
	    switch (item.getItemId()) {
	        case R.id.sign_in:
	        	// When gameHelper.b() is true and sign-in failed, b(true) is set and a(this)
	        	// called again; when b() is true without a failure, the click is consumed and
	        	// nothing happens.
	        	if (!gameHelper.b()) gameHelper.h();
	        	else { 
	        		if (signInFailed) {
		        		gameHelper.b(true);
	        			gameHelper.a((Activity) this);
	        		}
	        	}
	            return true;
	        case R.id.sign_out:
	        	if (gameHelper.b() && !signInFailed) {
	        		gameHelper.g();
	        	}
	        	// The toast shows even when no sign-out call was made.
	        	Toast.makeText(this, getString(R.string.you_are_signed_out), Toast.LENGTH_LONG).show();
	            return true;
	        case R.id.leaderboard:
	            if (gameHelper.b() && !signInFailed) {
	            	openLeaderboardsOnSignIn = false;
	            	// Set so the onStart that follows this screen takes the path that sets
	            	// b(false) around a(this).
	            	awaitingGamesUi = true;
	                startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(gameHelper.a()), RC_REQUEST_LEADERBOARD);
	            } else {
					// The request is remembered so b() opens the leaderboards after sign-in; a
					// failed sign-in is retried with a(this), otherwise h() is called. Unlike
					// ShowLeaderboardsTask, no b(true) call comes first.
					openLeaderboardsOnSignIn = true;
					if (signInFailed) {
						gameHelper.a((Activity) this);
            		} else {
            			gameHelper.h();
            		}
	            }
	            return true;
	        case R.id.achievements:
        		if (gameHelper.b() && !signInFailed) {
        			openAchievementsOnSignIn = false;
        			awaitingGamesUi = true;
    				startActivityForResult(Games.Achievements.getAchievementsIntent(gameHelper.a()), RC_REQUEST_LEADERBOARD);
	            } else {
					// Same flow as the leaderboards item, but b() opens the achievements screen.
					openAchievementsOnSignIn = true;
					if (signInFailed) {
						gameHelper.a((Activity) this);
            		} else {
            			gameHelper.h();
            		}
	            }
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
}
