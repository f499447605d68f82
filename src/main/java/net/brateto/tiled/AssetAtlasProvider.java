/*
 * Serves texture atlases already loaded by a libGDX AssetManager, looked up by asset file name.
 */
package net.brateto.tiled;

import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;

public final class AssetAtlasProvider implements AtlasProvider
{
	private final AssetManager assets;
	public AssetAtlasProvider(AssetManager assets)
	{
		this.assets = assets;
	}
	@Override
	public final TextureAtlas getAtlas(String name)
	{
		// Throws if the atlas is not loaded yet.
		return assets.get(name, TextureAtlas.class);
	}
}
