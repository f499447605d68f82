/*
 * Owns the game's lifecycle for one test. play builds a Lwjgl3Application whose listener creates
 * MainGame, renders it, and then calls the step with the current GameScreen and the frame count.
 * The game reads input through a proxy over the window's Input that answers key and touch polls
 * from heldKeys and fingerX, while tap and press call the real input processor directly. A failure
 * from the step or the watchdog is stored and rethrown after the application loop returns.
 */
package net.brateto.hardbike;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.badlogic.gdx.utils.IntSet;

/**
 * Runs the real game on the desktop backend (a 1280x720 window, under Xvfb in CI) for one test,
 * calling the test's step after every rendered frame. Keys and the finger the game polls are held
 * by the test; menu taps and key presses go through the game's own input processor.
 */
abstract class GameHarness {
	interface Step {
		/** Answers false when the test is done. */
		boolean run(GameScreen screen, int frame) throws Exception;
	}

	static final String KEY = "net.brateto.hardbike.android";
	static final int WIDTH = 1280, HEIGHT = 720;

	final IntSet heldKeys = new IntSet();
	/** Screen x of the one finger held down, or -1. */
	int fingerX = -1;
	MainGame game;
	private Input realInput;

	static void deleteSave() {
		// Removes the saved stats so each test starts from a fresh save; a missing file only makes
		// delete return false.
		new File("data/dtstat").delete();
	}

	/** Taps the screen at (x, y), y from the top, through the game's input processor. */
	void tap(int x, int y) {
		realInput.getInputProcessor().touchDown(x, y, 0, 0);
		realInput.getInputProcessor().touchUp(x, y, 0, 0);
	}

	void press(int keycode) {
		realInput.getInputProcessor().keyDown(keycode);
		realInput.getInputProcessor().keyUp(keycode);
	}

	/** Runs the game until the step answers false or maxFrames have passed; rethrows its failure. */
	void play(final int maxFrames, final Step step) throws Throwable {
		final Throwable[] failure = new Throwable[1];
		Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
		config.setWindowedMode(WIDTH, HEIGHT);
		config.disableAudio(true);
		// After four minutes the watchdog records a timeout and posts the exit to the
		// application's render thread.
		Thread watchdog = new Thread(() -> {
			try {
				Thread.sleep(240_000);
				failure[0] = new AssertionError("game test timed out");
				Gdx.app.postRunnable(() -> Gdx.app.exit());
			} catch (InterruptedException done) {
			}
		});
		// A daemon thread, so a watchdog that is still sleeping cannot keep the JVM alive.
		watchdog.setDaemon(true);
		watchdog.start();
		// The Lwjgl3Application constructor runs the whole loop and returns only after the exit.
		new Lwjgl3Application(new ApplicationAdapter() {
			int frame;
			Input polled;

			@Override
			public void create() {
				game = new MainGame(KEY, null);
				game.create();
			}

			@Override
			public void render() {
				// The window makes its own input current before every frame.
				if (realInput != Gdx.input && polled != Gdx.input) {
					realInput = Gdx.input;
					polled = polledInput(realInput);
				}
				// The game polls the proxy for the whole of this frame.
				Gdx.input = polled;
				game.render();
				try {
					// The step runs after the game has rendered, so it sees this frame's state;
					// frames are counted from 1.
					if (++frame >= maxFrames || !step.run((GameScreen) game.getScreen(), frame)) Gdx.app.exit();
				} catch (Throwable t) {
					// Only the first failure is kept.
					if (failure[0] == null) failure[0] = t;
					Gdx.app.exit();
				}
			}

			@Override
			public void resize(int width, int height) {
				game.resize(width, height);
			}

			@Override
			public void pause() {
				game.pause();
			}

			@Override
			public void dispose() {
				game.dispose();
			}
		}, config);
		// Stops the watchdog once the loop has ended, so a finished test leaves no timer behind.
		watchdog.interrupt();
		if (failure[0] != null) throw failure[0];
	}

	private Input polledInput(final Input real) {
		// Only isKeyPressed, isTouched and getX are answered by the test; every other call,
		// including the input processor, goes to the real input.
		return (Input) Proxy.newProxyInstance(Input.class.getClassLoader(), new Class<?>[] {Input.class}, (proxy, method, args) -> {
			switch (method.getName()) {
			case "isKeyPressed":
				return heldKeys.contains((Integer) args[0]);
			case "isTouched":
				// isTouched() and isTouched(0) report the finger; no other pointer is ever
				// touched.
				return fingerX >= 0 && (args == null || (Integer) args[0] == 0);
			case "getX":
				return fingerX;
			default:
				try {
					return method.invoke(real, args);
				} catch (InvocationTargetException e) {
					// Unwraps the reflective call so the game sees the real exception.
					throw e.getCause();
				}
			}
		});
	}
}
