// The desktop start: it does the Android host's part on the desktop, running the same Game in a
// window.
package com.evratix.dice.desktop;

import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.evratix.dice.Game;

public class DesktopLauncher {
	public static void main(String[] args) {
		final Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
		// A 16:9 window, 1280 by 720 pixels.
		config.setWindowedMode(1280, 720);
		// A replay plays one frame per render, so frames are held to a device's 60 a second.
		config.setForegroundFPS(60);
		// Runs the render loop on the calling thread and returns only once the application exits.
		new Lwjgl3Application(new Game(), config);
	}
}
