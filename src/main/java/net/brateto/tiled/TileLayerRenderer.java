/*
 * Extends libGDX's orthogonal tiled map renderer only to make its protected unitScale field
 * writable from outside.
 */
package net.brateto.tiled;

import com.badlogic.gdx.maps.tiled.TiledMap;
import com.badlogic.gdx.maps.tiled.renderers.OrthogonalTiledMapRenderer;

/** Orthogonal tile layer renderer whose unit scale can be changed when another map is set. */
public class TileLayerRenderer extends OrthogonalTiledMapRenderer {

	public TileLayerRenderer(TiledMap map, float unitScale) {
		super(map, unitScale);
	}

	public void setUnitScale(float unitScale) {
		// unitScale converts map pixels to world units for all later drawing.
		this.unitScale = unitScale;
	}
}
