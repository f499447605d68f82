/*
 * Checks the launcher's visible behavior under Robolectric: window and layout at launch, the
 * options menu and games screens, score upload and world-best display, ads, screenshot sharing,
 * the rate prompt, and what survives a pause. Tests act through the launcher's public calls, menu
 * clicks and the lifecycle controller. They then read toasts, dialogs, started intents, stored
 * preferences, files and the banner view. Games screens are recognised by intent action, and the
 * store page by the data of the started intent.
 */
package net.brateto.hardbike.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.utils.GdxNativesLoader;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The Android start: launch, options menu, scores, leaderboards, ads, share, rate and pause. */
public class AndroidLauncherTest extends LauncherTestBase {
	/**
	 * Actions of the intents that open the games service screens; a screen counts as opened when a
	 * started intent carries one of them.
	 */
	static final String SHOW_LEADERBOARDS = "com.google.android.gms.games.SHOW_LEADERBOARDS";
	static final String SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";
	/**
	 * Data expected on the intent that opens the app's store page, both from the rate dialog and
	 * from resetScores.
	 */
	static final String STORE_PAGE = "market://details?id=net.brateto.hardbike.android";

	@Test
	public void launchShowsFullScreenGameViewHidesBannerLoadsOutboxAndSignsInAsStored() {
		AndroidLauncher a = launch();
		// The window must carry the full-screen flag, and the layout must hold the GL game view
		// first and the banner second, with the banner starting hidden.
		assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue(layout(a).getChildAt(0) instanceof GLSurfaceView);
		assertEquals(View.GONE, banner(a).getVisibility());
		assertTrue("auto sign-in is on until stored off", a.gameHelper.b());

		// An outbox saved by the first activity is read by the next launch. Its lastWorldTime
		// becomes the best time shown even though that launch stays signed out, because auto
		// sign-in is stored off.
		Outbox saved = new Outbox();
		saved.lastWorldTime = "1:05.32";
		saved.scoreDistance = 150f;
		Outbox.saveLocal(saved, a);
		prefs("hardestbkie").edit().putBoolean("autosignin", false).commit();
		AndroidLauncher b = launch();
		assertFalse(b.gameHelper.b());
		assertEquals("1:05.32", b.getBestTime());
		assertEquals(150f, b.outbox.scoreDistance, 0);
	}

	@Test
	public void optionsMenuSignsOutAndInAndOpensGamesScreensWithItemsByState() {
		AndroidLauncher a = launch();
		ShadowActivity s = shadowOf(a);
		Menu menu = new RoboMenu(a); // as the window builds it
		// Both panel calls must return true for the menu to show; while signed in, only Sign out
		// is visible.
		assertTrue(a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu));
		assertTrue(a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu));
		assertFalse(menu.findItem(R.id.sign_in).isVisible());
		assertTrue(menu.findItem(R.id.sign_out).isVisible());

		// Signing out toasts a confirmation and flips the visible item to Sign in.
		s.clickMenuItem(R.id.sign_out);
		assertEquals("You are signed out.", ShadowToast.getTextOfLatestToast());
		assertFalse(a.gameHelper.b());
		a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		assertTrue(menu.findItem(R.id.sign_in).isVisible());
		assertFalse(menu.findItem(R.id.sign_out).isVisible());

		s.clickMenuItem(R.id.achievements); // signs in first, then opens them
		assertTrue(a.gameHelper.b());
		assertEquals(SHOW_ACHIEVEMENTS, s.getNextStartedActivityForResult().intent.getAction());
		s.clickMenuItem(R.id.leaderboard);
		assertEquals(SHOW_LEADERBOARDS, s.getNextStartedActivityForResult().intent.getAction());

		// Sign in from the menu only signs in, so no screen is started.
		s.clickMenuItem(R.id.sign_out);
		s.clickMenuItem(R.id.sign_in);
		assertTrue(a.gameHelper.b());
		assertNull(s.getNextStartedActivityForResult());
	}

	@Test
	public void submitScoreUploadsTheBestAndRefreshShowsTheWorldBest() throws Exception {
		final AndroidLauncher a = launch();
		assertEquals("?", a.getBestDistance());
		// With the board and throttle fresh, 150.5 uploads together with its 100 achievement.
		// Refresh then shows it as the world best with two decimals, while the empty time board
		// leaves ?.
		fromGameThread(() -> a.submitScore(false, 150.5f));
		assertEquals("Your scores were uploaded.", ShadowToast.getTextOfLatestToast());
		assertTrue("uploaded, with its achievement", a.outbox.isEmpty());

		fromGameThread(a::refreshScores);
		assertEquals("150.50", a.getBestDistance());
		assertEquals("?", a.getBestTime());
	}

	@Test
	public void showLeaderboardsOpensThemSigningInFirstWhenNeeded() {
		// With auto sign-in stored off the launcher starts signed out, so showLeaderboards must
		// sign in first and then open the screen with RC_REQUEST_LEADERBOARD as the request code.
		prefs("hardestbkie").edit().putBoolean("autosignin", false).commit();
		AndroidLauncher a = launch();
		assertFalse(a.gameHelper.b());
		a.showLeaderboards();
		assertTrue(a.gameHelper.b());
		ShadowActivity.IntentForResult opened = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(SHOW_LEADERBOARDS, opened.intent.getAction());
		assertEquals(a.RC_REQUEST_LEADERBOARD, opened.requestCode);

		// A cancelled result must not block a later open.
		shadowOf(a).receiveResult(opened.intent, Activity.RESULT_CANCELED, null);
		a.showLeaderboards();
		assertEquals(SHOW_LEADERBOARDS, shadowOf(a).getNextStartedActivityForResult().intent.getAction());
	}

	@Test
	public void showAdsShowsADueInterstitialAfterThreeSecondsElseTheBanner() {
		AndroidLauncher a = launch();
		a.showAds(); // the first interstitial is due 30 s after the start
		assertEquals(View.VISIBLE, banner(a).getVisibility());
		a.hideAds();
		assertEquals(View.GONE, banner(a).getVisibility());

		// At 30 s the interstitial is due: a ProgressDialog counts down while the banner is
		// hidden, and 3 s of looper time dismisses it.
		advance(Duration.ofSeconds(30));
		a.showAds();
		Dialog wait = ShadowDialog.getLatestDialog();
		assertTrue(wait instanceof ProgressDialog && wait.isShowing());
		assertEquals(View.GONE, banner(a).getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertFalse(wait.isShowing());

		a.showAds(); // one was just shown: the next is 180 s away
		assertEquals(View.VISIBLE, banner(a).getVisibility());
		assertFalse(wait.isShowing());
	}

	@Test
	public void shareScreenshotSavesAJpegAndOffersASendChooser() {
		GdxNativesLoader.load();
		// Storage is mounted so the JPEG can be written to the app's pictures directory.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AndroidLauncher a = launch();
		Pixmap shot = new Pixmap(16, 8, Pixmap.Format.RGBA8888);
		shot.setColor(1f, 0.5f, 0f, 1f); // orange
		shot.fill();
		// Sharing takes the pixmap over and disposes it afterwards.
		a.shareScreenshot(shot, "My best: 150.5m ");
		assertTrue(shot.isDisposed());

		// A chooser wraps an ACTION_SEND that has the JPEG type, the given text first with the
		// package id at its end, and the saved file as the stream.
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("My best: 150.5m "));
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=net.brateto.hardbike.android"));
		File jpeg = new File(a.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "studioBike.jpg");
		assertEquals(Uri.fromFile(jpeg), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue("from target 24 on, a phone ends the app that hands a file Uri to another app",
				a.getApplicationInfo().targetSdkVersion < 24);

		// Decoded back, the JPEG keeps the 16 px width, and its middle pixel stays near 255, 128,
		// 0. The tolerances allow for JPEG loss, with 0.5 of 255 being about 128.
		Bitmap back = BitmapFactory.decodeFile(jpeg.getPath());
		assertEquals(16, back.getWidth());
		int c = back.getPixel(8, 4);
		assertTrue(Integer.toHexString(c), Color.red(c) > 220 && Math.abs(Color.green(c) - 128) < 30 && Color.blue(c) < 40);
	}

	@Test
	public void rateButtonOpensTheStoreAndRateDialogComesAfterSevenLaunchesAndThreeDays() {
		// The first launch records the start time, then three days pass; launches 2 to 6 show no
		// dialog, so the seventh launch alone meets both thresholds.
		AndroidLauncher a = launch();
		advance(Duration.ofDays(3));
		for (int i = 2; i <= 6; i++) {
			launch();
		}
		assertEquals(0, ShadowDialog.getShownDialogs().size());
		a = launch();
		Dialog rate = ShadowDialog.getLatestDialog();
		assertNotNull(rate);
		assertTrue(rate.isShowing());
		assertEquals("Rate One Wheel Rider Game?", shadowOf(rate).getTitle());
		// The dialog's content view holds four text views in order: the message, then the Rate,
		// later and deny buttons.
		ViewGroup content = (ViewGroup) ((ViewGroup) rate.findViewById(android.R.id.content)).getChildAt(0);
		String[] texts = new String[content.getChildCount()];
		for (int i = 0; i < texts.length; i++) texts[i] = ((TextView) content.getChildAt(i)).getText().toString();
		assertArrayEquals(new String[] {"If you enjoy playing One Wheel Rider, please take a moment to rate it. Thanks for your support!",
				"Rate One Wheel Rider", "Remind me later", "No, thanks"}, texts);
		// Rate starts the store page, closes the dialog and stores the opt-out.
		clickButton(rate, "Rate One Wheel Rider");
		assertEquals(STORE_PAGE, shadowOf(a).getNextStartedActivity().getDataString());
		assertFalse(rate.isShowing());
		assertTrue(prefs("apprater").getBoolean("dontshowrateagain", false));

		// With the prefs cleared, resetScores opens the same page with ACTION_VIEW and stores the
		// opt-out again.
		prefs("apprater").edit().clear().commit();
		a.resetScores(); // the Rate button of the game's menu
		Intent store = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(STORE_PAGE, store.getDataString());
		assertTrue(prefs("apprater").getBoolean("dontshowrateagain", false));
	}

	@Test
	public void outboxAndAutoSignInSurvivePause() throws Exception {
		AndroidLauncher a = launch();
		// Signed out, 250 is held in the outbox; pausing writes it to data/outboad and stores
		// autosignin false.
		shadowOf(a).clickMenuItem(R.id.sign_out);
		a.submitScore(false, 250f); // signed out: kept in the outbox
		controller.pause();

		byte[] file = java.nio.file.Files.readAllBytes(new File(a.getFilesDir(), "data/outboad").toPath());
		// Read as ISO-8859-1, every byte maps to one char, so a plain field name would show up;
		// the file must not contain it.
		assertFalse("encoded", new String(file, "ISO-8859-1").contains("scoreDistance"));
		assertFalse(prefs("hardestbkie").getBoolean("autosignin", true));

		// The next launch restores the held score and its reached flags: 250 passes 200 but not
		// 500.
		AndroidLauncher b = launch();
		assertFalse(b.gameHelper.b());
		assertEquals(250f, b.outbox.scoreDistance, 0);
		assertTrue(b.outbox.score200 && !b.outbox.score500);
		assertEquals("Not sign in", b.getBestDistance());
	}
}
