/*
 * Menu screens, each with a numeric id and an asset prefix. MenuManager builds each menu's file
 * names from assetPrefix, and NONE is the state before any menu is shown.
 */
package net.brateto.hardbike;

public enum MenuState {

	NONE(0, ""),
	MENU_MAIN(1, "menuMain"),
	MENU_PLAYING(2, "gameMenu"),
	MENU_GAMECOMPLETE(3, "wonBox"),
	MENU_GAMEOVER(4, "overBox"),
	MENU_GAMEEXIT(5, "quitBox"),
	MENU_GAMERATE(6, "rateBox"),
	MENU_OVER_DISTANCE(7, "menuOverDistance"),
	MENU_OVER_TIME(8, "menuOverTime"),
	MENU_COMPLETE_TIME(9, "menuCompletedTime"),
	MENU_FLASH(10, "flash"),
	MENU_COMPLETE_PRACTICE(11, "menuPracticeComplete");

	String assetPrefix;
	private int id = 0;

	private MenuState(int id, String asset) {
		this.id = id;
		this.assetPrefix = asset;
	}

	
}
