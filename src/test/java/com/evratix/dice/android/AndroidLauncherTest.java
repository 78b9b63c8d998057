/*
 * Builds AndroidLauncher under Robolectric and checks that libGDX registered it as the application
 * with a Game listener. It also checks that the activity got the app's title, icon and theme
 * resources. A shadow replaces AndroidGraphics' GL20 check so that initialize can go on without a
 * device.
 */
package com.evratix.dice.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.evratix.dice.Game;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Starts the game as Android does, with Robolectric standing in for the device. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidLauncherTest.ShadowAndroidGraphics.class)
public class AndroidLauncherTest {

	@Test
	public void androidStartsTheGame() throws Exception {
		// setup() drives create, start and resume, so initialize has run by the time get returns.
		final AndroidLauncher launcher = Robolectric.buildActivity(AndroidLauncher.class).setup().get();
		assertSame(launcher, Gdx.app);
		assertTrue(launcher.getApplicationListener() instanceof Game);
		assertEquals(launcher.getString(R.string.app_name), launcher.getTitle().toString());
		assertEquals(R.drawable.ic_launcher, launcher.getApplicationInfo().icon);
		assertEquals(R.style.GdxTheme, launcher.getApplicationInfo().theme);
	}

	/**
	 * Stands in for the device's OpenGL ES 2.0 check, which asks the device's native EGL; Robolectric
	 * has none.
	 */
	@Implements(AndroidGraphics.class)
	public static class ShadowAndroidGraphics {
		@Implementation
		protected boolean checkGL20() {
			// Always reports support, so initialize goes on under Robolectric.
			return true;
		}
	}
}
