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
	XmlReader.Element mapElement;
	Array<MapObject> allObjects;
	Array<MapObject> polygonObjects;
	Array<MapObject> circleObjects;
	Array<MapObject> rectangleObjects;
	MapLoadContext()
	{
		this.allObjects = new Array<MapObject>();
	}
}
