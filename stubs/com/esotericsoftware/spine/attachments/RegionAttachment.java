// Stands in for the Spine runtime (com.esotericsoftware.spine, 2.x API shape): a small subset,
// written from the callers in net.brateto.skeletonui and net.brateto.hardbike.
package com.esotericsoftware.spine.attachments;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.NumberUtils;
import com.esotericsoftware.spine.Bone;
import com.esotericsoftware.spine.Skeleton;
import com.esotericsoftware.spine.Slot;

/**
 * A textured rectangle centred at x, y in its bone's space. The region is taken whole: atlas
 * rotation and whitespace stripping are not handled, so the atlas is packed without them.
 */
public class RegionAttachment extends Attachment {
	// Vertex layout of worldVertices: 4 corners (BL, TL, TR, BR) of x, y, packed colour, u, v.
	private static final int BLX = 0, BLY = 1, TLX = 2, TLY = 3, TRX = 4, TRY = 5, BRX = 6, BRY = 7;

	private final TextureRegion region;
	private float x, y, rotation, scaleX = 1, scaleY = 1, width, height;
	private final Color color = new Color(1, 1, 1, 1);
	private final float[] offset = new float[8];
	private final float[] vertices = new float[20];

	/**
	 * The size starts as the region's size; the UVs come from the region.
	 */
	public RegionAttachment(String name, TextureRegion region) {
		super(name);
		this.region = region;
		// The width and height start at the region's size. In the runtime they are set only from
		// the JSON.
		width = region.getRegionWidth();
		height = region.getRegionHeight();
		vertices[3] = region.getU();
		vertices[4] = region.getV2();
		vertices[8] = region.getU();
		vertices[9] = region.getV();
		vertices[13] = region.getU2();
		vertices[14] = region.getV();
		vertices[18] = region.getU2();
		vertices[19] = region.getV2();
	}

	/**
	 * Recomputes the 4 corners in bone space from the size, scale, rotation and position. Call it
	 * after changing any of them.
	 */
	public void updateOffset() {
		float localX2 = width / 2 * scaleX;
		float localY2 = height / 2 * scaleY;
		float localX = -localX2;
		float localY = -localY2;
		float cos = MathUtils.cosDeg(rotation);
		float sin = MathUtils.sinDeg(rotation);
		float localXCos = localX * cos + x;
		float localXSin = localX * sin;
		float localYCos = localY * cos + y;
		float localYSin = localY * sin;
		float localX2Cos = localX2 * cos + x;
		float localX2Sin = localX2 * sin;
		float localY2Cos = localY2 * cos + y;
		float localY2Sin = localY2 * sin;
		offset[BLX] = localXCos - localYSin;
		offset[BLY] = localYCos + localXSin;
		offset[TLX] = localXCos - localY2Sin;
		offset[TLY] = localY2Cos + localXSin;
		offset[TRX] = localX2Cos - localY2Sin;
		offset[TRY] = localY2Cos + localX2Sin;
		offset[BRX] = localX2Cos - localYSin;
		offset[BRY] = localYCos + localX2Sin;
	}

	/**
	 * Fills the world vertices: the corners through the bone's world transform plus the skeleton
	 * and bone position, tinted with the slot colour times this attachment's colour.
	 */
	public void updateWorldVertices(Slot slot, boolean premultipliedAlpha) {
		Skeleton skeleton = slot.getSkeleton();
		Color slotColor = slot.getColor();
		// The skeleton's own colour is left out of this product, unlike the runtime, which
		// multiplies it in as well.
		float a = slotColor.a * color.a * 255;
		float multiplier = premultipliedAlpha ? a : 255;
		float packed = NumberUtils.intToFloatColor(((int)a << 24)
			| ((int)(slotColor.b * color.b * multiplier) << 16)
			| ((int)(slotColor.g * color.g * multiplier) << 8)
			| (int)(slotColor.r * color.r * multiplier));

		Bone bone = slot.getBone();
		float x = skeleton.getX() + bone.getWorldX(), y = skeleton.getY() + bone.getWorldY();
		float m00 = bone.getM00(), m01 = bone.getM01(), m10 = bone.getM10(), m11 = bone.getM11();
		for (int i = 0; i < 4; i++) {
			float offsetX = offset[i * 2], offsetY = offset[i * 2 + 1];
			vertices[i * 5] = offsetX * m00 + offsetY * m01 + x;
			vertices[i * 5 + 1] = offsetX * m10 + offsetY * m11 + y;
			vertices[i * 5 + 2] = packed;
		}
	}

	/**
	 * The 20 floats updateWorldVertices fills.
	 */
	public float[] getWorldVertices() {
		return vertices;
	}

	public TextureRegion getRegion() {
		return region;
	}

	public Color getColor() {
		return color;
	}

	public float getX() {
		return x;
	}

	public void setX(float x) {
		this.x = x;
	}

	public float getY() {
		return y;
	}

	public void setY(float y) {
		this.y = y;
	}

	public float getRotation() {
		return rotation;
	}

	public void setRotation(float rotation) {
		this.rotation = rotation;
	}

	public float getScaleX() {
		return scaleX;
	}

	public void setScaleX(float scaleX) {
		this.scaleX = scaleX;
	}

	public float getScaleY() {
		return scaleY;
	}

	public void setScaleY(float scaleY) {
		this.scaleY = scaleY;
	}

	public float getWidth() {
		return width;
	}

	public void setWidth(float width) {
		this.width = width;
	}

	public float getHeight() {
		return height;
	}

	public void setHeight(float height) {
		this.height = height;
	}
}
