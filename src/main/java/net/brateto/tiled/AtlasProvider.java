/*
 * Package-private source of TextureAtlas objects, looked up by name.
 */
package net.brateto.tiled;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;

interface AtlasProvider
{
	TextureAtlas getAtlas(String name);
}
