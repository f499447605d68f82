/*
 * Base for screens that are also input adapters: render runs update and then draw with the same
 * delta, and asset access goes through the shared GameAssets singleton.
 */
package net.brateto.hardbike;

import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.assets.AssetLoaderParameters;

public abstract class BaseScreen extends InputAdapter implements Screen{

	float loadProgress;

	@Override
	public void render(float delta) {
		update(delta);
		draw(delta);
	}

	public final <T> void queueAsset(String name, Class<T> type,
			AssetLoaderParameters<T> params) {
		if (!GameAssets.getInstance().isLoaded(name)) {
			// loadProgress is sampled before the new asset is queued, so it holds the progress
			// from before this request.
			loadProgress = GameAssets.getInstance().getProgress();
			GameAssets.getInstance().load(name, type, params);
		}
	}

	public final <T> T getAsset(String name, Class<T> type) {
		if (!GameAssets.getInstance().isLoaded(name)) {
			loadProgress = GameAssets.getInstance().getProgress();
			GameAssets.getInstance().load(name, type);
		}
		// finishLoading blocks until every queued asset is loaded, not only this one, so get can
		// return the asset synchronously.
		GameAssets.getInstance().finishLoading();
		return GameAssets.getInstance().get(name);
	}

	public abstract void update(float deltaTime);

	public abstract void draw(float deltaTime);
}
