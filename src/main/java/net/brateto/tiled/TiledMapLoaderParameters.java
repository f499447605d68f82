/*
 * Options for loading a TiledMap through a libGDX AssetManager. Every flag defaults to false and
 * both texture filters default to Nearest, so mipmaps stay off unless requested.
 */
package net.brateto.tiled;

import com.badlogic.gdx.assets.AssetLoaderParameters;
import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.maps.tiled.TiledMap;

public final class TiledMapLoaderParameters extends AssetLoaderParameters<TiledMap>
{
	public boolean generateMipMaps = false;
	public TextureFilter minFilter = TextureFilter.Nearest;
	public TextureFilter magFilter = TextureFilter.Nearest;
	public boolean forceTextureFilters = false;
	/** Object coordinates in tiles instead of pixels. */
	public boolean convertObjectToTileSpace = false;
}
