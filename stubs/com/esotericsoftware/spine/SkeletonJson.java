// Stands in for the Spine runtime (com.esotericsoftware.spine, 2.x API shape): a small subset,
// written from the callers in net.brateto.skeletonui and net.brateto.hardbike. The
// readSkeletonData(String, String) overload is the project's own.
package com.esotericsoftware.spine;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.SerializationException;
import com.esotericsoftware.spine.attachments.RegionAttachment;

/**
 * Reads the part of the Spine 2.x JSON format the menus use: "bones" (name, parent, x, y,
 * rotation, scaleX, scaleY), "slots" (name, bone, attachment, color, blend), region attachments
 * of the "default" skin (name, x, y, rotation, scaleX, scaleY, width, height, color), "events"
 * (int, float, string defaults) and "animations" with bone translate/rotate/scale keys, slot
 * color keys and event keys. Colours are "rrggbb" or "rrggbbaa". "skeleton" is ignored.
 */
public class SkeletonJson {
	private final TextureAtlas atlas;
	private float scale = 1;

	/**
	 * Region attachments take their image from atlas.findRegion.
	 */
	public SkeletonJson(TextureAtlas atlas) {
		this.atlas = atlas;
	}

	/**
	 * Multiplies positions, sizes and translate keys.
	 */
	public void setScale(float scale) {
		this.scale = scale;
	}

	public SkeletonData readSkeletonData(FileHandle file) {
		return readSkeletonData(file.nameWithoutExtension(), file.readString());
	}

	/**
	 * Reads already decoded JSON text. name names the result.
	 */
	public SkeletonData readSkeletonData(String name, String json) {
		SkeletonData skeletonData = new SkeletonData(name);
		JsonValue root = new JsonReader().parse(json);

		for (JsonValue boneMap = root.getChild("bones"); boneMap != null; boneMap = boneMap.next) {
			BoneData parent = null;
			String parentName = boneMap.getString("parent", null);
			if (parentName != null) {
				parent = skeletonData.findBone(parentName);
				if (parent == null) throw new SerializationException("Parent bone not found: " + parentName);
			}
			BoneData boneData = new BoneData(skeletonData.bones.size, boneMap.getString("name"), parent);
			boneData.x = boneMap.getFloat("x", 0) * scale;
			boneData.y = boneMap.getFloat("y", 0) * scale;
			boneData.rotation = boneMap.getFloat("rotation", 0);
			boneData.scaleX = boneMap.getFloat("scaleX", 1);
			boneData.scaleY = boneMap.getFloat("scaleY", 1);
			skeletonData.bones.add(boneData);
		}

		// Only the default skin is read, and each slot keeps its setup attachment object directly.
		// The runtime reads every skin and looks attachment names up in the skin when posing.
		JsonValue skin = root.has("skins") ? root.get("skins").get("default") : null;
		for (JsonValue slotMap = root.getChild("slots"); slotMap != null; slotMap = slotMap.next) {
			String slotName = slotMap.getString("name");
			String boneName = slotMap.getString("bone");
			BoneData boneData = skeletonData.findBone(boneName);
			if (boneData == null) throw new SerializationException("Slot bone not found: " + boneName);
			SlotData slotData = new SlotData(slotName, boneData);
			String color = slotMap.getString("color", null);
			if (color != null) slotData.color.set(Color.valueOf(color));
			slotData.blendMode = BlendMode.valueOf(slotMap.getString("blend", BlendMode.normal.name()));
			String attachmentName = slotMap.getString("attachment", null);
			if (attachmentName != null && skin != null && skin.has(slotName)) {
				JsonValue attachmentMap = skin.get(slotName).get(attachmentName);
				if (attachmentMap != null) {
					slotData.attachment = readRegion(slotName, attachmentName, attachmentMap);
				}
			}
			skeletonData.slots.add(slotData);
		}

		for (JsonValue eventMap = root.getChild("events"); eventMap != null; eventMap = eventMap.next) {
			EventData eventData = new EventData(eventMap.name);
			eventData.intValue = eventMap.getInt("int", 0);
			eventData.floatValue = eventMap.getFloat("float", 0);
			eventData.stringValue = eventMap.getString("string", null);
			skeletonData.events.add(eventData);
		}

		for (JsonValue animationMap = root.getChild("animations"); animationMap != null; animationMap = animationMap.next) {
			skeletonData.animations.add(readAnimation(animationMap, skeletonData));
		}
		return skeletonData;
	}

	private RegionAttachment readRegion(String slotName, String attachmentName, JsonValue map) {
		// The JSON "name" is used as the atlas path, while the attachment keeps its skin key as
		// its name. "path" is ignored. The runtime renames the attachment from "name" and looks up
		// the atlas by "path".
		String path = map.getString("name", attachmentName);
		TextureRegion region = atlas.findRegion(path);
		if (region == null) {
			throw new SerializationException("Region not found in atlas: " + path + " (slot " + slotName + ")");
		}
		RegionAttachment attachment = new RegionAttachment(attachmentName, region);
		attachment.setX(map.getFloat("x", 0) * scale);
		attachment.setY(map.getFloat("y", 0) * scale);
		attachment.setRotation(map.getFloat("rotation", 0));
		attachment.setScaleX(map.getFloat("scaleX", 1));
		attachment.setScaleY(map.getFloat("scaleY", 1));
		// A missing width or height falls back to the region's size here, where the runtime's
		// SkeletonJson uses 32.
		attachment.setWidth(map.getFloat("width", region.getRegionWidth()) * scale);
		attachment.setHeight(map.getFloat("height", region.getRegionHeight()) * scale);
		String color = map.getString("color", null);
		if (color != null) attachment.getColor().set(Color.valueOf(color));
		attachment.updateOffset();
		return attachment;
	}

	private Animation readAnimation(JsonValue map, SkeletonData skeletonData) {
		Animation animation = new Animation(map.name);
		float duration = 0;

		for (JsonValue boneMap = map.getChild("bones"); boneMap != null; boneMap = boneMap.next) {
			BoneData boneData = skeletonData.findBone(boneMap.name);
			if (boneData == null) throw new SerializationException("Bone not found: " + boneMap.name);
			for (JsonValue timelineMap = boneMap.child; timelineMap != null; timelineMap = timelineMap.next) {
				int type;
				if (timelineMap.name.equals("translate")) {
					type = Animation.Timeline.TRANSLATE;
				} else if (timelineMap.name.equals("rotate")) {
					type = Animation.Timeline.ROTATE;
				} else if (timelineMap.name.equals("scale")) {
					type = Animation.Timeline.SCALE;
				} else {
					throw new SerializationException("Invalid bone timeline type: " + timelineMap.name);
				}
				if (timelineMap.size == 0) continue;
				Animation.Timeline timeline = new Animation.Timeline(type, boneData.index, timelineMap.size);
				float[] frames = timeline.frames;
				int i = 0;
				// No "curve" on a key is read, so stepped and bezier curves, which the runtime
				// stores per frame, are lost.
				for (JsonValue key = timelineMap.child; key != null; key = key.next) {
					frames[i++] = key.getFloat("time");
					if (type == Animation.Timeline.ROTATE) {
						frames[i++] = key.getFloat("angle", 0);
					} else if (type == Animation.Timeline.TRANSLATE) {
						frames[i++] = key.getFloat("x", 0) * scale;
						frames[i++] = key.getFloat("y", 0) * scale;
					} else {
						frames[i++] = key.getFloat("x", 1);
						frames[i++] = key.getFloat("y", 1);
					}
				}
				animation.timelines.add(timeline);
				duration = Math.max(duration, timeline.getLastTime());
			}
		}

		for (JsonValue slotMap = map.getChild("slots"); slotMap != null; slotMap = slotMap.next) {
			int slotIndex = skeletonData.findSlotIndex(slotMap.name);
			if (slotIndex == -1) throw new SerializationException("Slot not found: " + slotMap.name);
			for (JsonValue timelineMap = slotMap.child; timelineMap != null; timelineMap = timelineMap.next) {
				// An "attachment" timeline is rejected here, unlike the runtime, which reads
				// attachment keys as well as colour keys.
				if (!timelineMap.name.equals("color")) {
					throw new SerializationException("Invalid slot timeline type: " + timelineMap.name);
				}
				if (timelineMap.size == 0) continue;
				Animation.Timeline timeline = new Animation.Timeline(Animation.Timeline.COLOR, slotIndex, timelineMap.size);
				float[] frames = timeline.frames;
				int i = 0;
				for (JsonValue key = timelineMap.child; key != null; key = key.next) {
					Color color = Color.valueOf(key.getString("color"));
					frames[i++] = key.getFloat("time");
					frames[i++] = color.r;
					frames[i++] = color.g;
					frames[i++] = color.b;
					frames[i++] = color.a;
				}
				animation.timelines.add(timeline);
				duration = Math.max(duration, timeline.getLastTime());
			}
		}

		for (JsonValue eventMap = map.getChild("events"); eventMap != null; eventMap = eventMap.next) {
			String eventName = eventMap.getString("name");
			EventData eventData = skeletonData.findEvent(eventName);
			if (eventData == null) throw new SerializationException("Event not found: " + eventName);
			Event event = new Event(eventMap.getFloat("time"), eventData);
			event.intValue = eventMap.getInt("int", eventData.intValue);
			event.floatValue = eventMap.getFloat("float", eventData.floatValue);
			event.stringValue = eventMap.getString("string", eventData.stringValue);
			animation.events.add(event);
			duration = Math.max(duration, event.time);
		}
		animation.events.sort((a, b) -> Float.compare(a.time, b.time));

		animation.duration = duration;
		return animation;
	}
}
