/*
 * Declares what the game asks of its host: screenshot sharing, scores and leaderboards, ad
 * visibility and the version code.
 */
package net.brateto.platform;

import com.badlogic.gdx.graphics.Pixmap;

public interface Platform
{
	void shareScreenshot(Pixmap pixmap, String text);

	void submitScore(boolean time, float score);

	int getVersionCode();

	void showAds();

	void hideAds();

	void showLeaderboards();

	String getBestTime();

	String getBestDistance();

	void refreshScores();

	void resetScores();
}
