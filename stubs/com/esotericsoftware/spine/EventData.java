// Stands in for the Spine runtime (com.esotericsoftware.spine, 2.x API shape): a small subset,
// written from the callers in net.brateto.skeletonui and net.brateto.hardbike.
package com.esotericsoftware.spine;

/**
 * An event name with the default int, float and string that its keys fall back to.
 */
public class EventData {
	final String name;
	int intValue;
	float floatValue;
	String stringValue;

	EventData(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
