package net.brateto.tiled;

import com.badlogic.gdx.maps.MapObject;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.XmlReader;

/**
 * The shapes of one tile's object group, with the tile size and properties element they were read
 * with. allObjects always starts empty. The mirrored lists, one per flip, start null.
 */
final class MapLoadContext
{
	public float tileWidth;
	public float tileHeight;
	XmlReader.Element properties;
	Array<MapObject> allObjects;
	Array<MapObject> mirroredBoth;
	Array<MapObject> mirroredY;
	Array<MapObject> mirroredX;
	MapLoadContext()
	{
		this.allObjects = new Array<MapObject>();
	}
}
