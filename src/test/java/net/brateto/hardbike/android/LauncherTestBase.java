/*
 * Shared setup for the launcher tests. Every test starts 30 days into Robolectric's clock with an
 * empty score board and a Wi-Fi connection, then launches AndroidLauncher through a controller
 * kept in a field. Helpers move the clock, run calls from a worker thread, switch connectivity,
 * open shared preferences and find the layout, the banner and dialog buttons.
 */
package net.brateto.hardbike.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.leaderboard.Leaderboards;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Starts AndroidLauncher under Robolectric. The launcher and ad classes are instrumented so that
 * their System.currentTimeMillis() is Robolectric's clock, which the tests move on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"net.brateto.hardbike.android", "net.brateto.ads"})
public abstract class LauncherTestBase {
	// Controller of the latest launch; each launch replaces it, so lifecycle calls in a test act
	// on the most recent activity.
	ActivityController<AndroidLauncher> controller;

	@Before
	public void setUpDevice() throws Exception {
		// Robolectric's clock starts near 0; a phone's wall clock is far past the code's 0 markers.
		ShadowSystemClock.advanceBy(Duration.ofDays(30));
		// The games service stand-in keeps its scores in static memory: every test starts with none.
		Field scores = Leaderboards.class.getDeclaredField("scores");
		// The field is not public, so reflection opens it; the map read from the
		// Games.Leaderboards instance is cleared.
		scores.setAccessible(true);
		((Map<?, ?>) scores.get(Games.Leaderboards)).clear();
		// Connected by default; tests that need to be offline call setNetwork(false).
		setNetwork(true);
	}

	AndroidLauncher launch() {
		// setup() runs create, start, resume and makes the activity visible, so the launcher's
		// start-up work, such as reading the outbox and prefs, is done before this returns.
		controller = Robolectric.buildActivity(AndroidLauncher.class).setup();
		return controller.get();
	}

	static void advance(Duration d) {
		ShadowSystemClock.advanceBy(d);
	}

	/** Calls as the game does: from its own (GL) thread, then lets the UI thread run the posted task. */
	static void fromGameThread(Runnable call) throws InterruptedException {
		// join makes sure the call has finished and posted its work before the main looper is
		// idled; without it, idle could run before anything is queued.
		Thread t = new Thread(call);
		t.start();
		t.join();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void setNetwork(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network reads as offline; connected means a Wi-Fi network in the CONNECTED
		// state.
		shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	static SharedPreferences prefs(String name) {
		// Mode 0 is MODE_PRIVATE, so this opens the same preference file the launcher writes.
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0);
	}

	/** The layout the launcher sets: the game view, then the banner. */
	static ViewGroup layout(AndroidLauncher a) {
		return (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
	}

	static View banner(AndroidLauncher a) {
		// Second child of the launcher layout, after the game view.
		return layout(a).getChildAt(1);
	}

	static void clickButton(Dialog dialog, String text) {
		ArrayList<View> found = new ArrayList<View>();
		// Only a Button among the views whose text matches is clicked, so a message TextView with
		// the same words is skipped; if no button is found, the test fails.
		dialog.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		for (View v : found) {
			if (v instanceof Button) {
				v.performClick();
				return;
			}
		}
		throw new AssertionError("no button " + text);
	}
}
