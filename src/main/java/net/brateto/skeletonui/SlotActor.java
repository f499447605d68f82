/*
 * Holds one slot's UI data: actor type, label and anchor, the skeleton, particle effect and camera
 * it uses, and its text, font, scale and layer. The defaults give a NONE actor anchored at the
 * centre.
 */
package net.brateto.skeletonui;

import com.badlogic.gdx.graphics.OrthographicCamera;
import com.esotericsoftware.spine.Skeleton;

import net.brateto.tiled.ParticleEffect;

public final class SlotActor {
	public Skeleton skeleton;
	public ParticleEffect effect;
	public OrthographicCamera camera;
	ActorType type = ActorType.NONE;
	String label = "";
	public String text = null;
	public String customText = null;
	Anchor anchor = Anchor.C;
	public int fontType = 0;
	public float scale = 1f;
	public int layer = 0;
}
