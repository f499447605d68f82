/*
 * Lists the kinds of actor a slot can carry, each with a numeric id and a lowercase name, with an
 * empty name for NONE.
 */
package net.brateto.skeletonui;

public enum ActorType {
	NONE(0, ""), BUTTON(1, "button"), TEXT(2, "text"), PARTICLE(3, "particle"),
	ENERGYBAR(4, "energybar"), WHEEL(5, "wheel"),
	CHECKBUTTON(6, "checkbutton"), VOLBAR(7, "volbar"), DYNAMIC(8, "dynamic");
	
	private ActorType(int id, String name) {
		this.id = id;
		this.name = name;
	}
	public final String getName() {
		return name;
	}
	private int id;
	private String name;
}
