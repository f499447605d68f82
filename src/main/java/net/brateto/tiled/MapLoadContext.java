package net.brateto.tiled;

import com.badlogic.gdx.maps.MapObject;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.XmlReader;

/**
 * Per-load state. allObjects always starts empty. The polygon, circle and rectangle lists start
 * null.
 */
final class MapLoadContext
{
	public float offsetX;
	public float offsetY;
	final MapLoader loader;
	XmlReader.Element mapElement;
	Array<MapObject> allObjects;
	Array<MapObject> polygonObjects;
	Array<MapObject> circleObjects;
	Array<MapObject> rectangleObjects;
	private MapLoadContext(MapLoader loader)
	{
		this.loader = loader;
		this.allObjects = new Array<MapObject>();
	}
	/**
	 * The byte argument is ignored. The call only forwards to the private constructor.
	 */
	MapLoadContext(MapLoader loader, byte unused)
	{
		this(loader);
	}
}
