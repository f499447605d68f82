/*
 * Drives a launched AndroidLauncher through the timing and state rules behind score upload,
 * world-best refresh, sign-in, the stored outbox, sharing, ads and the rate prompt. Each test
 * moves Robolectric's clock with advance, so throttles and due times can be hit to the
 * millisecond. Results are then read through the launcher's outbox, its best-score strings, shown
 * toasts and dialogs, started intents and stored preferences. The inherited controller always
 * belongs to the latest launch, so pause and destroy act on that activity.
 */
package net.brateto.hardbike.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.Window;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.utils.GdxNativesLoader;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import net.brateto.ads.AdManager;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowToast;

/** The rules the launcher rests on: upload and refresh throttles, sign-in failure, the rate prompt. */
public class AndroidLauncherRulesTest extends LauncherTestBase {

	@Test
	public void uploadsAtMostEveryTenSecondsToastsOnceAndWaitsForSignIn() {
		AndroidLauncher a = launch();
		// The first score uploads at once, which leaves the outbox empty and starts a 10 s wait.
		a.submitScore(false, 120f);
		assertTrue(a.outbox.isEmpty());
		advance(Duration.ofMillis(9999));
		// At 9999 ms the wait is still running, so 130 is held in the outbox instead of being
		// sent.
		a.submitScore(false, 130f);
		assertEquals("kept for later", 130f, a.outbox.scoreDistance, 0);
		advance(Duration.ofMillis(1));
		// At exactly 10000 ms the wait is over: this time score goes out together with the held
		// distance, and only one toast appears across the two uploads.
		a.submitScore(true, 65.32f);
		assertTrue(a.outbox.isEmpty());
		assertEquals(1, ShadowToast.shownToastCount());
		// The board now holds only this player's uploads, so the world bests shown are 130 and
		// 65.32, each with two decimals.
		a.refreshScores();
		assertEquals("130.00", a.getBestDistance());
		assertEquals("65.32", a.getBestTime());

		// Once signed out, a score is held even though the 10 s wait has passed; signing in again
		// sends it.
		shadowOf(a).clickMenuItem(R.id.sign_out);
		advance(Duration.ofSeconds(10));
		a.submitScore(false, 140f);
		assertEquals("kept while signed out", 140f, a.outbox.scoreDistance, 0);
		shadowOf(a).clickMenuItem(R.id.sign_in);
		assertTrue(a.outbox.isEmpty());
	}

	@Test
	public void submitScoreSkipsNonPositiveScoresAndOnlyDistancesEarnAchievements() {
		// Auto sign-in is stored off, so nothing uploads and every accepted score stays in the
		// outbox where it can be inspected.
		prefs("hardestbkie").edit().putBoolean("autosignin", false).commit();
		AndroidLauncher a = launch();
		// Zero and negative scores of either kind are dropped before they reach the outbox.
		a.submitScore(false, 0f);
		a.submitScore(true, -1f);
		assertTrue(a.outbox.isEmpty());
		// 2500 lies past the 100 and 2000 distance marks, yet as a time it sets neither flag.
		a.submitScore(true, 2500f);
		assertEquals(2500f, a.outbox.scoreTime, 0);
		assertFalse(a.outbox.score100 || a.outbox.score2000);
	}

	@Test
	public void worldBestsLoadAtMostEveryFiveMinutesAfterALoadAndShowBetterOwnScores() {
		AndroidLauncher a = launch();
		a.refreshScores(); // nothing on the board: no wait starts
		assertEquals("?", a.getBestDistance());
		Games.Leaderboards.submitScore(a.gameHelper.a(), "LB_BEST_DISTANCE", 15050); // another player
		a.refreshScores();
		// Board scores are in hundredths, so 15050 reads 150.50; this successful load is what
		// starts the five-minute wait.
		assertEquals("150.50", a.getBestDistance());

		Games.Leaderboards.submitScore(a.gameHelper.a(), "LB_BEST_DISTANCE", 20000);
		// One millisecond short of five minutes the new 20000 is not fetched; at exactly five
		// minutes it is.
		advance(Duration.ofMinutes(5).minusMillis(1));
		a.refreshScores();
		assertEquals("150.50", a.getBestDistance());
		advance(Duration.ofMillis(1));
		a.refreshScores();
		assertEquals("200.00", a.getBestDistance());

		// An own distance below the world best changes nothing, while one above it replaces the
		// text with an m after it. 210.257 shows as 210.25, so further digits are cut, not
		// rounded.
		a.submitScore(false, 180f);
		assertEquals("200.00", a.getBestDistance());
		a.submitScore(false, 210.257f);
		assertEquals("210.25m", a.getBestDistance());

		// Signed out, both bests read Not sign in instead of a number.
		shadowOf(a).clickMenuItem(R.id.sign_out);
		a.refreshScores();
		assertEquals("Not sign in", a.getBestDistance());
		assertEquals("Not sign in", a.getBestTime());
	}

	@Test
	public void reconnectRequiredMarksSignInFailedUntilSignedInAgain() {
		AndroidLauncher a = launch();
		ShadowActivity s = shadowOf(a);
		// Opening the leaderboard starts the games screen for a result, and answering it with
		// RESULT_RECONNECT_REQUIRED reaches the launcher's result callback; afterwards
		// gameHelper.b() reads false and bests read Not sign in.
		s.clickMenuItem(R.id.leaderboard);
		Intent screen = s.getNextStartedActivityForResult().intent;
		s.receiveResult(screen, GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED, null);
		assertFalse(a.gameHelper.b());
		assertEquals("Not sign in", a.getBestTime());
		// The menu is built and prepared as the window would do it, to show that Sign in is
		// offered instead of Sign out.
		Menu menu = new RoboMenu(a);
		a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		assertTrue(menu.findItem(R.id.sign_in).isVisible());
		assertFalse(menu.findItem(R.id.sign_out).isVisible());

		// In this state scores are held and refresh shows no numbers.
		a.submitScore(false, 150f);
		assertEquals(150f, a.outbox.scoreDistance, 0);
		a.refreshScores();
		assertEquals("Not sign in", a.getBestDistance());

		a.showLeaderboards(); // signs in again, uploads, then opens them
		assertTrue(a.gameHelper.b());
		assertTrue(a.outbox.isEmpty());
		assertEquals(screen.getAction(), s.getNextStartedActivityForResult().intent.getAction());
	}

	@Test
	public void autoSignInFollowsTheLastPauseAfterSigningOutAndInAgain() {
		AndroidLauncher a = launch();
		shadowOf(a).clickMenuItem(R.id.sign_out);
		// Signing out and pausing stores autosignin false; signing in and pausing again stores
		// true, so the value follows the state at the latest pause.
		controller.pause();
		assertFalse(prefs("hardestbkie").getBoolean("autosignin", true));
		controller.resume();
		shadowOf(a).clickMenuItem(R.id.sign_in);
		controller.pause();
		assertTrue(prefs("hardestbkie").getBoolean("autosignin", false));
	}

	@Test
	public void damagedOutboxFileGivesDefaults() throws Exception {
		AndroidLauncher a = launch();
		// A launch reads the outbox from data/outboad under the files directory. Filling it with
		// plain text means the next launch must fall back to an empty outbox and ? as the best
		// time.
		File file = new File(a.getFilesDir(), "data/outboad");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), "not an outbox".getBytes());
		AndroidLauncher b = launch();
		assertTrue(b.outbox.isEmpty());
		assertEquals("?", b.getBestTime());
	}

	@Test
	public void shareSendsTextOnlyWithoutAStoredScreenshotAndReusesAStoredOne() {
		// Native libGDX code must be loaded before a Pixmap can be built.
		GdxNativesLoader.load();
		// With external storage removed no JPEG can be written, so only text is sent.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		AndroidLauncher a = launch();
		a.shareScreenshot(new Pixmap(4, 4, Pixmap.Format.RGBA8888), "x");
		assertEquals("text/plain", sent(a).getType());

		// Once storage is mounted, the first share stores the image; its intent is taken off the
		// queue so the next lookup sees the null-pixmap share.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		a.shareScreenshot(new Pixmap(4, 4, Pixmap.Format.RGBA8888), "x");
		sent(a);
		// A null pixmap reuses the JPEG stored by the previous share, attached as a file Uri.
		a.shareScreenshot(null, "y");
		Intent send = sent(a);
		assertEquals("image/jpeg", send.getType());
		assertEquals(Uri.fromFile(a.shareImageFile), send.getParcelableExtra(Intent.EXTRA_STREAM));

		// After the stored file is deleted, a null-pixmap share falls back to text with no stream
		// extra.
		assertTrue(a.shareImageFile.delete());
		a.shareScreenshot(null, "y");
		send = sent(a);
		assertEquals("text/plain", send.getType());
		assertNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	/**
	 * Pops the latest started activity, the chooser, and returns the send intent it wraps; each
	 * call consumes one start.
	 */
	static Intent sent(AndroidLauncher a) {
		return shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void countdownStopsOnPauseAndAdsCallsAfterDestroyDoNothing() {
		AndroidLauncher a = launch();
		// Thirty seconds in, an interstitial is due, so showAds opens the wait dialog.
		advance(Duration.ofSeconds(30));
		a.showAds();
		Dialog wait = ShadowDialog.getLatestDialog();
		// Pausing closes the dialog, and 3 s passing while paused must not count as the
		// interstitial having been shown.
		controller.pause();
		assertFalse(wait.isShowing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		controller.resume();
		a.showAds(); // not shown during the pause, so still due
		assertTrue(wait.isShowing());

		// The banner and ad manager are kept so they can be called after the activity is gone;
		// after destroy, showAds and hideAds change nothing and the banner stays GONE.
		View banner = banner(a);
		AdManager ads = a.adManager;
		controller.pause().stop().destroy();
		a.showAds();
		a.hideAds();
		assertEquals(View.GONE, banner.getVisibility());

		// ads built again for a new activity wait in a dialog of that activity
		AndroidLauncher b = launch();
		// Handing the old manager the new activity ties its later countdown dialog to that
		// activity, so the dialog's base context is b.
		ads.getBanner(b);
		advance(Duration.ofSeconds(30));
		assertTrue(ads.showWithCountdown());
		assertSame(b, ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());
	}

	@Test
	public void rateDialogWaitsForBothThresholdsThenComesEachLaunchUntilDeclined() {
		AndroidLauncher a = launch(); // launch 1, the first-launch date
		// Six more calls count launches 2 to 7, which meets the launch threshold before the time
		// threshold.
		for (int i = 2; i <= 7; i++) {
			AppRater.showRateDialogIfDue(a);
		}
		// Due time is the stored first-launch time plus three days in ms; the clock moves to 1 ms
		// before it, e.g. from first launch F to F + 259199999.
		long due = prefs("apprater").getLong("date_firstlaunch", 0) + Duration.ofDays(3).toMillis();
		advance(Duration.ofMillis(due - 1 - ShadowSystem.currentTimeMillis()));
		AppRater.showRateDialogIfDue(a);
		assertEquals(0, ShadowDialog.getShownDialogs().size());
		advance(Duration.ofMillis(1));
		// At the due time the dialog appears; Remind me later closes it, and the very next call
		// shows it again.
		AppRater.showRateDialogIfDue(a);
		Dialog rate = ShadowDialog.getLatestDialog();
		clickButton(rate, a.getString(R.string.ratelater));
		assertFalse(rate.isShowing());
		AppRater.showRateDialogIfDue(a);
		assertEquals(2, ShadowDialog.getShownDialogs().size());

		// Offline no dialog opens, and a disableRatePrompt call at this point leaves the stored
		// opt-out false.
		setNetwork(false);
		AppRater.showRateDialogIfDue(a);
		assertEquals("no dialog offline", 2, ShadowDialog.getShownDialogs().size());
		AppRater.disableRatePrompt(a);
		assertFalse(prefs("apprater").getBoolean("dontshowrateagain", false));

		setNetwork(true);
		// Back online, the third dialog is declined; after that, calls neither show a dialog nor
		// raise launch_count.
		AppRater.showRateDialogIfDue(a);
		clickButton(ShadowDialog.getLatestDialog(), a.getString(R.string.ratedeny));
		long launches = prefs("apprater").getLong("launch_count", 0);
		AppRater.showRateDialogIfDue(a);
		assertEquals(3, ShadowDialog.getShownDialogs().size());
		assertEquals("counting stops", launches, prefs("apprater").getLong("launch_count", 0));

		// a phone with no store app: Rate still closes the dialog and stores the opt-out
		shadowOf(a.getApplication()).checkActivities(true);
		prefs("apprater").edit().putBoolean("dontshowrateagain", false).commit();
		AppRater.showRateDialogIfDue(a);
		rate = ShadowDialog.getLatestDialog();
		clickButton(rate, a.getString(R.string.rate) + a.getString(R.string.app_name));
		assertFalse(rate.isShowing());
		assertTrue(prefs("apprater").getBoolean("dontshowrateagain", false));
		prefs("apprater").edit().putBoolean("dontshowrateagain", false).commit();
		// resetScores stores the opt-out as well, even with no store app to open.
		a.resetScores();
		assertTrue(prefs("apprater").getBoolean("dontshowrateagain", false));
	}
}
