/*
 * Runs three short games in turn against data/dtstat. The first sets time mode, sound off and a
 * best distance, then ends, which writes the save. The second reads the values back and expects
 * the time map as the level. The third starts after the file is overwritten with bytes that are
 * not a save and must find the defaults.
 */
package net.brateto.hardbike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import com.badlogic.gdx.maps.tiled.TiledMap;

/**
 * Progress made in one game (time mode, sound off, a best distance) is written encoded to
 * data/dtstat when the game pauses on exit and is back in the next game; an unreadable save starts
 * afresh.
 */
public class SaveTest extends GameProbe {
	@Test
	public void progressSurvivesARestart() throws Throwable {
		deleteSave();
		play(FRAMES, (s, f) -> {
			int t = settled(s, f);
			if (s.state != 0 || t < 0) return true;
			s.gameStatic.lastBestDistance = 12.5f;
			tap(884, 219);
			tap(274, 623);
			return false;
		});
		File save = new File("data/dtstat");
		String written = new String(Files.readAllBytes(save.toPath()), StandardCharsets.ISO_8859_1);
		// The field name must not appear as plain text in the file; ISO-8859-1 maps every byte to
		// one char, so any content reads without decoding errors.
		assertFalse(written, written.contains("isTimeMode"));

		play(2, (s, f) -> {
			assertTrue(s.gameStatic.isTimeMode);
			assertFalse(s.gameStatic.soundOn);
			assertEquals(12.5f, s.gameStatic.lastBestDistance, 0);
			assertSame(GameAssets.getInstance().get("maps/mapTime.bin", TiledMap.class), field(s, "levelMap"));
			return false;
		});

		// Text that does not decode as a save must make the next start fall back to the defaults.
		Files.write(save.toPath(), "not a save".getBytes(StandardCharsets.ISO_8859_1));
		play(2, (s, f) -> {
			assertFalse(s.gameStatic.isTimeMode);
			assertTrue(s.gameStatic.soundOn);
			assertEquals(0, s.gameStatic.lastBestDistance, 0);
			return false;
		});
	}
}
