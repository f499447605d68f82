/*
 * Lists six parts, each id equal to its declaration position.
 */
package net.brateto.skeletonui;

public enum CarPart {
	ENGINE(0), HANDLE(1), SPRING(2), TIRES(3), MUSIC(4), SOUND(5);

	private CarPart(int index) {
		this.id = index;
	}

	int id;
}
