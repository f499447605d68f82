package net.brateto.platform;

import com.badlogic.gdx.graphics.Pixmap;

/**
 * Host hooks called by shared game code. Each implementing class defines their behaviour.
 */
public abstract interface Platform
{
	public abstract void shareScreenshot(Pixmap paramPixmap, String paramString);

	public abstract void submitScore(boolean paramBoolean, float paramFloat);

	public abstract int getVersionCode();

	public abstract void showAds();

	public abstract void hideAds();

	public abstract void showLeaderboards();

	public abstract String getBestTime();

	public abstract String getBestDistance();

	public abstract void refreshScores();

	public abstract void resetScores();
}
