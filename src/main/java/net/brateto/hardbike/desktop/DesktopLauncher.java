/*
 * Desktop entry point: it builds an LWJGL3 configuration with a 1280 by 720 window and starts
 * MainGame with the Android package string and null as its second argument.
 */
package net.brateto.hardbike.desktop;

import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;

import net.brateto.hardbike.MainGame;

/**
 * Desktop start: runs the game in a window. The key is the Android package name, which the
 * encoded data files use.
 */
public final class DesktopLauncher {
	public static void main(String[] args) {
		Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
		config.setWindowedMode(1280, 720);
		new Lwjgl3Application(new MainGame("net.brateto.hardbike.android", null), config);
	}
}
