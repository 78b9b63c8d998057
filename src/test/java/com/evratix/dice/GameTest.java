/*
 * Drives the real game from outside. start() launches DesktopLauncher on a thread of its own,
 * waits for Gdx.app, then takes the Game and its two buttons and swaps in a recording shuffle
 * sound. Every check goes through onRender, which posts a job to the render thread and waits for
 * it, so game state is touched only between frames. All tests share one running game. The @Before
 * method waits out any replay and resets the buttons, and quit() exits the app and checks what the
 * game disposed.
 */
package com.evratix.dice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.lwjgl3.audio.mock.MockSound;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.evratix.dice.desktop.DesktopLauncher;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Runs the game as the desktop start does, in a real window (under Xvfb where there is no display). */
public class GameTest {
	/**
	 * Holds whatever DesktopLauncher.main threw on the app thread. start() reports it if the
	 * thread dies, and quit() requires it to stay null.
	 */
	private static final AtomicReference<Throwable> failure = new AtomicReference<>();
	private static Thread appThread;
	/**
	 * Set on the render thread by start() and shared by every test, since only one application
	 * runs for the whole class.
	 */
	private static Game game;
	private static Button leftButton;
	private static Button rightButton;
	/** What the game has done with the shuffle sound that the tests put in. */
	private static final Array<String> shuffleCalls = new Array<>();
	/**
	 * Stands in for every shuffle sound the game plays, so the order of play, stop and dispose can
	 * be read from shuffleCalls.peek(), the latest call.
	 */
	private static final MockSound shuffle = new MockSound() {
		@Override
		public long play() {
			shuffleCalls.add("play");
			return 0;
		}

		@Override
		public void stop() {
			shuffleCalls.add("stop");
		}

		@Override
		public void dispose() {
			shuffleCalls.add("dispose");
		}
	};

	@BeforeClass
	public static void start() throws Exception {
		appThread = new Thread(() -> {
			try {
				DesktopLauncher.main(new String[0]);
			} catch (Throwable t) {
				failure.set(t);
			}
		});
		appThread.start();
		// Gdx.app is set once the application is built. Until then the thread must still be alive,
		// so a start that throws fails the test instead of looping forever.
		while (Gdx.app == null) {
			assertTrue("the game did not start: " + failure.get(), appThread.isAlive());
			Thread.sleep(1);
		}
		// The first runnable runs right after create, before any render has loaded the assets: a
		// click then is not taken.
		onRender(() -> {
			game = (Game) Gdx.app.getApplicationListener();
			leftButton = (Button) game.controlsStage.getActors().get(0);
			rightButton = (Button) game.controlsStage.getActors().get(1);
			// Swapped in before any throw, so every shuffle the game plays is recorded.
			game.dieShuffleSounds = Array.with(shuffle);
			// Starting layout: left button just off the left edge at x = -width, right button
			// flush with the right edge.
			assertButtonsAt(-leftButton.getWidth(), game.controlsStage.getWidth() - rightButton.getWidth());
			assertTrue(game.loading);
			// A press while loading must not start the button's slide.
			press(rightButton);
			assertFalse(rightButton.hasActions());
			return null;
		});
		// Polls loading up to 60 seconds. Each onRender waits for a frame, so the loop does not
		// spin.
		for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(60); onRender(() -> game.loading); ) {
			assertTrue("the assets did not load", System.nanoTime() < end);
		}
	}

	@AfterClass
	public static void quit() throws Exception {
		// Exiting ends the render loop and the game disposes on the app thread, so the checks
		// below come after the join.
		Gdx.app.exit();
		appThread.join(TimeUnit.SECONDS.toMillis(60));
		assertFalse(appThread.isAlive());
		assertNull(failure.get());
		// The game must free what it owned: the broadphase, the button texture (its GL handle
		// reset to 0), and the shuffle sound, whose last call must be dispose.
		assertTrue(game.broadphase.isDisposed());
		assertEquals(0, leftButton.buttonTexture.getTextureObjectHandle());
		assertEquals("dispose", shuffleCalls.peek());
	}

	/** Every test starts from the layout the game starts with: the right button shown. */
	@Before
	public void showRightButton() throws Exception {
		// An earlier test may leave a replay or a button slide running. Waiting first keeps an
		// action from moving the buttons after they are reset.
		waitForReplay();
		onRender(() -> {
			rightButton.setX(game.controlsStage.getWidth() - rightButton.getWidth());
			leftButton.setX(-leftButton.getWidth());
			return null;
		});
	}

	@Test
	public void throwFromTheRight() throws Exception {
		throwWith(rightButton, Game.FROM_RIGHT);
		onRender(() -> {
			// After a throw from the right the buttons have slid right: left at 0, right just past
			// the stage's right edge.
			assertButtonsAt(0f, game.controlsStage.getWidth());
			return null;
		});
	}

	@Test
	public void throwFromTheLeft() throws Exception {
		// The layout a throw from the right leaves.
		onRender(() -> {
			rightButton.setX(game.controlsStage.getWidth());
			leftButton.setX(0f);
			return null;
		});
		throwWith(leftButton, Game.FROM_LEFT);
		onRender(() -> {
			// A throw from the left slides them back to the starting layout.
			assertButtonsAt(-leftButton.getWidth(), game.controlsStage.getWidth() - rightButton.getWidth());
			return null;
		});
	}

	@Test
	public void aClickDuringAReplayIsNotTaken() throws Exception {
		// Both presses run in one job, so no frame runs between them and the second lands while
		// the first throw's replay is pending.
		final Array<Vector3> rest = onRender(() -> {
			press(rightButton);
			// The simulation dice lie where the replay ends.
			final Array<Vector3> positions = new Array<>();
			for (GameObject die : game.simulationDices) {
				positions.add(die.body.getWorldTransform().getTranslation(new Vector3()));
			}
			// The second press must leave the result unchanged.
			final int sum = game.sum;
			press(rightButton);
			assertEquals(sum, game.sum);
			return positions;
		});
		// Once the replay ends, each drawn die must sit, within 1e-4, where its simulation die
		// came to rest.
		waitForReplay();
		onRender(() -> {
			assertButtonsAt(0f, game.controlsStage.getWidth());
			for (int i = 0; i < 3; i++) {
				assertTrue(rest.get(i).epsilonEquals(game.dices.get(i).transform.getTranslation(new Vector3()), 1e-4f));
			}
			return null;
		});
	}

	@Test
	public void diceValuesFollowTheFaceMapping() {
		final Vector3 x = Vector3.X, y = Vector3.Y, z = Vector3.Z;
		assertEquals(4, game.getDiceValue(new Quaternion(z, 90)));
		assertEquals(3, game.getDiceValue(new Quaternion(z, -90)));
		// A turn about the vertical Y axis keeps the same face up, so 30 degrees still reads 1.
		assertEquals(1, game.getDiceValue(new Quaternion(y, 30)));
		assertEquals(6, game.getDiceValue(new Quaternion(x, 180)));
		assertEquals(5, game.getDiceValue(new Quaternion(x, -90)));
		assertEquals(2, game.getDiceValue(new Quaternion(x, 90)));
		// Tilted 30 degrees, past the 0.9 threshold: mostly 1, but not flat.
		assertEquals(-1, game.getDiceValue(new Quaternion(x, 30)));
	}

	@Test
	public void rotateReplayTurnsEveryFrameOfOneDieAlone() {
		// Six frames read as two frames of three dice, laid out die by die (index % 3 is the die).
		// Each is upright on face 1 at a distinct x.
		final Array<Matrix4> data = new Array<>();
		for (int i = 0; i < 6; i++) {
			data.add(new Matrix4().setToTranslation(i, 0.5f, 0));
		}
		final Quaternion turn = new Quaternion(Vector3.X, 90);
		// Turns only die 1's matrices by 90 degrees about X. Frames 1 and 4 must then read 2, the
		// rest 1, and no translation may move, so the turn is applied about each die's own centre.
		game.rotateReplay(data, 1, turn);
		for (int i = 0; i < 6; i++) {
			assertEquals(i % 3 == 1 ? 2 : 1, game.getDiceValue(data.get(i)));
			assertTrue(new Vector3(i, 0.5f, 0).epsilonEquals(data.get(i).getTranslation(new Vector3()), 1e-5f));
		}
	}

	@Test
	public void generateRotationAvoidsTheDuplicate() {
		for (int i = 0; i < 50; i++) {
			// generateRotation is random, so 50 tries are made, and none may give a matrix that
			// reads 4, the value passed in.
			assertNotEquals(4, game.getDiceValue(new Matrix4().rotate(game.generateRotation(new Matrix4(), 4))));
		}
	}

	/** Indexed by the previous sum: the face that no die may end on. */
	private static final int[] BANNED = {0, 0, 0, 0, 0, 2, 1, 4, 3, 6, 5, 2, 1, 4, 3, 6, 5, 0, 0};

	@Test
	public void aThrowEndsOnFlatValuesThePreviousSumAllows() throws Exception {
		onRender(() -> {
			for (int previous = 3; previous <= 18; previous++) {
				for (int i = 0; i < 4; i++) {
					// Set before each simulate, because the test uses it as the previous sum that
					// decides the banned face.
					game.sum = previous;
					final Array<Matrix4> data = game.simulate(Game.FROM_RIGHT);
					final int[] thrown = new int[3], shown = new int[3];
					for (int d = 0; d < 3; d++) {
						// thrown is what physics left on the simulation dice. shown is the last
						// three frames of the replay, which is what the player sees.
						thrown[d] = game.getDiceValue(game.simulationDices.get(d).body.getWorldTransform());
						shown[d] = game.getDiceValue(data.get(data.size - 3 + d));
						assertTrue(shown[d] >= 1 && shown[d] <= 6);
						assertNotEquals(BANNED[previous], shown[d]);
					}
					// A 0 entry bans no face, since shown values lie in 1 to 6. Repeats are
					// checked instead: a throw with exactly a pair must be shown as three
					// different values, and no shown throw may be a triple.
					if (BANNED[previous] == 0) {
						final boolean pair = thrown[0] == thrown[1] || thrown[1] == thrown[2] || thrown[0] == thrown[2];
						final boolean triple = thrown[0] == thrown[1] && thrown[1] == thrown[2];
						if (pair && !triple) {
							assertTrue(shown[0] != shown[1] && shown[1] != shown[2] && shown[0] != shown[2]);
						}
						assertFalse(shown[0] == shown[1] && shown[1] == shown[2]);
					}
					// The stored sum must match the faces shown, not the ones thrown.
					assertEquals(shown[0] + shown[1] + shown[2], game.sum);
				}
			}
			return null;
		});
	}

	private static void assertButtonsAt(float leftX, float rightX) {
		assertEquals(leftX, leftButton.getX(), 0.01f);
		assertEquals(rightX, rightButton.getX(), 0.01f);
	}

	/** Presses a button the way a touch reaches it: down and up at its centre on the screen. */
	private static void press(Button button) {
		// The centre in stage coordinates, then in screen coordinates with y flipped, since
		// Stage.touchDown takes screen pixels.
		final Vector2 at = button.localToStageCoordinates(new Vector2(button.getWidth() / 2, button.getHeight() / 2));
		game.controlsStage.stageToScreenCoordinates(at);
		game.controlsStage.touchDown((int) at.x, (int) at.y, 0, 0);
		game.controlsStage.touchUp((int) at.x, (int) at.y, 0, 0);
	}

	/** Throws with a button and checks the dice come in from its side and end flat in the tray. */
	private static void throwWith(Button button, short from) throws Exception {
		final Array<Vector3> first = new Array<>();
		onRender(() -> {
			press(button);
			// The shuffle is not cut off when the throw sound starts.
			assertEquals("play", shuffleCalls.peek());
			// Runs after the next render, which shows the replay's first frame.
			Gdx.app.postRunnable(() -> {
				// Records where each die is drawn on the replay's first frame.
				for (GameObject die : game.dices) {
					first.add(die.transform.getTranslation(new Vector3()));
				}
			});
			return null;
		});
		waitForReplay();
		onRender(() -> {
			int sum = 0;
			for (int i = 0; i < 3; i++) {
				// Multiplying by from makes the check work for either side: each die must start
				// more than 3 units out on the side whose sign from carries.
				assertTrue(first.get(i).x * from > 3f);
				final Matrix4 shown = game.dices.get(i).transform;
				final int value = game.getDiceValue(shown);
				assertTrue(value >= 1 && value <= 6);
				sum += value;
				final Vector3 at = shown.getTranslation(new Vector3());
				// Resting in the tray: |x| under 2 times windowRatio, |z| under 2, and height
				// between 0 and 1.
				assertTrue(Math.abs(at.x) < 2f * game.windowRatio && Math.abs(at.z) < 2f && at.y > 0f && at.y < 1f);
			}
			assertEquals(game.sum, sum);
			return null;
		});
	}

	/** Waits until the buttons stop sliding and the drawn dice no longer take new replay frames. */
	private static void waitForReplay() throws Exception {
		// The transform seen on the previous poll, or null while a button was still sliding.
		Object shown = null;
		for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(60); ; ) {
			assertTrue("the replay did not end", System.nanoTime() < end);
			final Object now = onRender(() -> leftButton.hasActions() || rightButton.hasActions() ? null : game.dices.get(0).transform);
			// The same transform object on two polls in a row means the drawn die kept its matrix
			// across a frame, so it took no new replay frame.
			if (now != null && now == shown) {
				return;
			}
			shown = now;
		}
	}

	/** Runs a job on the render thread, between two frames, and waits for its result. */
	private static <T> T onRender(Callable<T> job) throws Exception {
		// The FutureTask carries the job's result or exception back from the render thread.
		final FutureTask<T> task = new FutureTask<>(job);
		Gdx.app.postRunnable(task);
		try {
			// The 60-second cap turns a stalled render loop into a failure instead of a hang.
			return task.get(60, TimeUnit.SECONDS);
		} catch (ExecutionException e) {
			// AssertionError is an Error, so it is unwrapped and JUnit reports the render-thread
			// failure directly. Other exceptions stay wrapped.
			if (e.getCause() instanceof Error) {
				throw (Error) e.getCause();
			}
			throw e;
		}
	}
}
