/*
 * Entry point that stores the platform and sets the shared Base64 key. On create it registers the
 * TiledMap loader with GameAssets and then shows the first GameScreen. Each frame renders the
 * active screen, which must be a BaseScreen, and dispose releases the screen, the fonts and the
 * asset singleton.
 */
package net.brateto.hardbike;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.maps.tiled.TiledMap;

import net.brateto.text.FontRenderer;
import net.brateto.platform.Platform;
import net.brateto.tiled.Base64;
import net.brateto.tiled.TiledMapAssetLoader;

public final class MainGame extends Game{

	private BaseScreen currentScreen;
	private Platform platform;
	
	@Override
	public final Screen getScreen() {
		return getCurrentScreen();
	}
	
	public MainGame(String key, Platform platform) {
		this.platform = platform;
		Base64.key = key;
	}
	
	@Override
	public final void create() {
		
		TiledMapAssetLoader.clearCache();
		
		// The loader must be registered before any TiledMap is queued, so this step comes before
		// the GameScreen is built.
		GameAssets.getInstance().setLoader(TiledMap.class, new TiledMapAssetLoader());
		
		setScreen(new GameScreen(platform));
	}
	
	@Override
	public final void render() {
		currentScreen = getCurrentScreen();
		// Game.render is replaced here, so the delta comes straight from Gdx.graphics and only
		// BaseScreen.render is called.
		currentScreen.render(Gdx.graphics.getDeltaTime());
	}

	private BaseScreen getCurrentScreen() {
		// Return current active screen. It must be castable to BaseScreen
		Screen screen = super.getScreen();
		// A screen that is not a BaseScreen fails this cast with a ClassCastException.
		return (screen != null) ? (BaseScreen) screen : null;
	}
	
	@Override
	public final void dispose() {
		super.dispose();

		// currentScreen is set only in render, so a screen that never rendered is not disposed
		// here.
		if (currentScreen != null) {
			currentScreen.dispose();
			currentScreen = null;
		}

		FontRenderer.dispose();
		GameAssets.releaseInstance();
	}
}
