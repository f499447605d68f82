/*
 * Fetches the Localization singleton with a usable Gdx.files and checks that a known key gives its
 * caption and an unknown key comes back as itself.
 */
package net.brateto.text;

import static org.junit.Assert.assertEquals;

import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Files;

import org.junit.Test;

/** Menu captions come from data/languages.xml (read from the class path, as the desktop run does). */
public class LocalizationTest {

	@Test
	public void captionResolvesAndUnknownKeyStaysAsIs() {
		Files old = Gdx.files;
		// This is set only when no backend has set it, so a running one keeps its own handler; the
		// finally block then restores whatever was there, null included.
		if (Gdx.files == null) Gdx.files = new Lwjgl3Files();
		try {
			Localization l = Localization.getInstance();
			assertEquals("Best", l.translate("BEST"));
			assertEquals("NO_SUCH_KEY", l.translate("NO_SUCH_KEY"));
		} finally {
			Gdx.files = old;
		}
	}
}
