/*
 * Lazily created single AssetManager that the whole game shares.
 */
package net.brateto.hardbike;

import com.badlogic.gdx.assets.AssetManager;

/**
 * An extension of AssetManager. 
 */
public final class GameAssets extends AssetManager{

	// singleton
	private static GameAssets instance = null;

	public static GameAssets getInstance() {
		if (instance == null)
			instance = new GameAssets();
		return instance;

	}

	public static void releaseInstance() {
		if (instance != null) {
			instance.dispose();
			instance = null;
		}
	}

	private GameAssets() {
		super();
	}

	@Override
	public final synchronized void dispose() {
		super.dispose();
		// Clearing instance here means a later getInstance builds a fresh manager, whether
		// disposal came through releaseInstance or a direct dispose call.
		instance = null;
	}
}
