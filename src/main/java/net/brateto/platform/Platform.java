package net.brateto.platform;

import com.badlogic.gdx.graphics.Pixmap;

/**
 * Host hooks called by shared game code. Each implementing class defines their behaviour.
 */
public abstract interface Platform
{
	public abstract void savePixmap(Pixmap paramPixmap, String paramString);

	public abstract void setVolume(boolean paramBoolean, float paramFloat);

	public abstract int getState();

	public abstract void start();

	public abstract void stop();

	public abstract void pauseGame();

	public abstract String getLocale();

	public abstract String getVersion();

	public abstract void onResume2();

	public abstract void onExit();
}
