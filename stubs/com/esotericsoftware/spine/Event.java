// Stands in for the Spine runtime (com.esotericsoftware.spine, 2.x API shape): a small subset,
// written from the callers in net.brateto.skeletonui and net.brateto.hardbike.
package com.esotericsoftware.spine;

/**
 * One event key of an animation: its values, else the defaults of its EventData.
 */
public class Event {
	final EventData data;
	final float time;
	int intValue;
	float floatValue;
	String stringValue;

	Event(float time, EventData data) {
		this.time = time;
		this.data = data;
	}

	public EventData getData() {
		return data;
	}

	public int getInt() {
		return intValue;
	}

	public float getFloat() {
		return floatValue;
	}

	public String getString() {
		return stringValue;
	}

	@Override
	public String toString() {
		return data.name;
	}
}
