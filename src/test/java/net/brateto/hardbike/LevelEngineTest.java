/*
 * Writes small XOR-encoded Tiled maps and a particle effect to disk once, then runs the game
 * through GameProbe's play loop. One test injects the generated map into the running GameScreen's
 * levelMap before Play. It then watches the breakable weld, the lamp, the sparks, the floating
 * crate and the GL error flag over several seconds of the race. The other test loads the same map
 * with a fresh MapLoader into a World of its own and compares bodies, joints, lights and effects
 * with positions in metres. It also checks that unencoded, atlas-less, tile-space and
 * external-tileset maps are refused or loaded as expected.
 */
package net.brateto.hardbike;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import box2dLight.Light;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.ParticleEmitter;
import com.badlogic.gdx.maps.MapProperties;
import com.badlogic.gdx.maps.tiled.TiledMap;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef.BodyType;
import com.badlogic.gdx.physics.box2d.Joint;
import com.badlogic.gdx.physics.box2d.JointDef.JointType;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.physics.box2d.joints.WeldJointDef;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.ObjectMap;

import net.brateto.tiled.MapLoader;
import net.brateto.tiled.ParticleEffect;
import net.brateto.tiled.TiledMapLoaderParameters;
import net.brateto.util.physics.contact.BreakableContactListener;
import net.brateto.util.physics.contact.ForceThreshold;

/**
 * A small level of this test's own, encoded as the game's maps are, played in the game in
 * place of its level: a breakable joint, a light and a particle effect switched by a contact
 * control, and water.
 */
public class LevelEngineTest extends GameProbe {
	/**
	 * Every generated file goes into this directory, relative to the working directory; MAP is the
	 * encoded copy of XML that both tests load.
	 */
	static final String DIR = "target/level9/", MAP = DIR + "level9.bin";

	/**
	 * 20 x 8 tiles of 50 px, y down as in Tiled; the game reads 100 px to the metre. The bike
	 * (wheel_0) drops onto a plank welded to a post by a breakable joint; a crate drops into a
	 * pool; a stone drops onto a switch that turns the lamp off and starts the sparks.
	 */
	static final String XML = "<map r7p='orthogonal' r2p='20' r3p='8' r4p='50' r5p='50'>\n"
			+ props("r53p", "../../maps/mapTime.atlas", "useBox2DLight", "true", "ambientLightR", "0.5",
					"ambientLightG", "0.5", "ambientLightA", "0.5")
			+ "<r17p r20p='level'>\n"
			+ object("wheel_0", "checkPoint", 200, 90, 10, 10)
			+ object("ground", "body", 0, 350, 1000, 50)
			+ object("post", "body", 130, 240, 20, 160)
			+ object("plank", "body", 150, 240, 100, 10, "bodyType", "DynamicBody", "density", "1")
			+ object("hinge", "joint", 145, 240, 10, 10, "jointType", "WeldJoint", "bodyA", "post", "bodyB", "plank",
					"frequencyHz", "10", "dampingRatio", "0.5", "breakable", "true", "reactionForceLength2Resistance", "100", "reactionTorqueResistance", "4")
			+ object("pool", "body", 500, 270, 200, 80, "isWater", "true")
			+ object("crate", "body", 585, 150, 30, 30, "bodyType", "DynamicBody", "density", "0.5")
			+ object("switch", "body", 800, 340, 100, 10, "ctlName", "lamp", "ctlType", "0", "ctpName", "spark", "ctpType", "1")
			+ object("stone", "body", 840, 100, 20, 20, "bodyType", "DynamicBody", "density", "1")
			+ object("lamp", null, 850, 200, 10, 10, "lightType", "PointLight", "lightDistance", "3")
			+ object("spark", "particle", 845, 300, 10, 10, "parFile", "spark.p", "parWait", "true")
			+ "</r17p>\n</map>\n";

	/**
	 * kv must hold name/value pairs, because kv[i + 1] is read for every even i. With no arguments
	 * it still writes an empty property block, which object() relies on for objects without
	 * properties.
	 */
	static String props(String... kv) {
		StringBuilder b = new StringBuilder("<r13p>");
		for (int i = 0; i < kv.length; i += 2) b.append("<r52p r20p='").append(kv[i]).append("' r21p='").append(kv[i + 1]).append("'/>");
		return b.append("</r13p>\n").toString();
	}

	/**
	 * Writes one map object with its name and its position and size in pixels, followed by any
	 * properties. A null type leaves the type attribute out, which is how lamp, the only object
	 * without a type, is written.
	 */
	static String object(String name, String type, int x, int y, int w, int h, String... kv) {
		return "<object r20p='" + name + "'" + (type == null ? "" : " r60p='" + type + "'") + " r58p='" + x + "' r59p='" + y
				+ "' r2p='" + w + "' r3p='" + h + "'>" + props(kv) + "</object>\n";
	}

	/** The text XOR-ed with the key, as the game's maps are stored. */
	static byte[] encode(String text) {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8), key = KEY.getBytes(StandardCharsets.UTF_8);
		// The key is cycled: byte i is XOR-ed with key byte i % key.length, so with a 3-byte key,
		// bytes 0, 3 and 6 share key byte 0. Because XOR is its own inverse, applying the same
		// step to the stored bytes gives the text back.
		for (int i = 0; i < bytes.length; i++) bytes[i] ^= key[i % key.length];
		return bytes;
	}

	/** Writes the map XOR-ed with the key, and the effect file the particle object names. */
	@BeforeClass
	public static void writeLevel() throws Exception {
		// mkdirs returns false when the directory already exists, and that result is ignored;
		// every file below is rewritten on each run.
		new File(DIR).mkdirs();
		Files.write(new File(MAP).toPath(), encode(XML));
		// plain.bin is the same map left unencoded, for the first refusal check in
		// encodedMapLoadsInMetres.
		Files.write(new File(DIR + "plain.bin").toPath(), XML.getBytes(StandardCharsets.UTF_8));
		// bare.bin is encoded but has no property block at all, so it names no atlas; loading it
		// must fail with "Couldn't load atlas".
		Files.write(new File(DIR + "bare.bin").toPath(), encode("<map r7p='orthogonal' r2p='1' r3p='1' r4p='50' r5p='50'/>"));
		// tiles.bin is a second encoded copy, so the map can be loaded under another file name
		// with tile-space parameters while MAP stays loaded as it was.
		Files.write(new File(DIR + "tiles.bin").toPath(), encode(XML));
		// a tileset in its own file, made of single images
		Files.write(new File(DIR + "ext.bin").toPath(), encode("<map r7p='orthogonal' r2p='1' r3p='1' r4p='50' r5p='50'>"
				+ props("r53p", "../../maps/mapTime.atlas") + "<r15p r18p='1' r19p='ext.tsx'/></map>"));
		// The tileset file is written plain, while ext.bin, which refers to it by name, is
		// encoded.
		Files.write(new File(DIR + "ext.tsx").toPath(), "<r15p r20p='ext' r4p='50' r5p='50'><r27p r28p='0'><r26p r19p='dust.png'/></r27p></r15p>"
				.getBytes(StandardCharsets.UTF_8));
		// Builds a minimal continuous emitter and saves it as the spark.p file that the particle
		// object's parFile names. In ParticleEmitter, duration and life are in milliseconds. The
		// limit of 20 particles bounds the active count that the level test reads.
		ParticleEmitter sparks = new ParticleEmitter();
		sparks.setName("spark");
		sparks.getDuration().setLow(300);
		sparks.getEmission().setHigh(60);
		sparks.getLife().setHigh(400);
		sparks.getXScale().setHigh(10);
		sparks.getTransparency().setHigh(1);
		sparks.setMaxParticleCount(20);
		sparks.setContinuous(true);
		sparks.setImagePaths(new Array<String>(new String[] {"dust.png"}));
		// try-with-resources closes the writer, so spark.p is complete on disk before any test
		// loads the map that names it.
		try (Writer out = new FileWriter(DIR + "spark.p")) {
			sparks.save(out);
		}
	}

	@SuppressWarnings("unchecked")
	@Test
	public void levelPartsBehaveInTheGame() throws Throwable {
		// Starts from no save, so the menu and the progress are the defaults.
		deleteSave();
		// phase 0 waits for the main menu, 1 is the first frame with the level built, and 2 covers
		// every frame after. v and extra are arrays so the lambda can write to them, and the
		// asserts run after play returns.
		final int[] phase = {0};
		final float[] v = new float[11];
		final Joint[] extra = new Joint[2];
		play(2000, (s, frame) -> {
			if (phase[0] == 0) {
				if (s.state != 0) return true;
				// finishLoading blocks until the map is read. Setting levelMap before the Play tap
				// makes the race build this level instead of the game's own.
				GameAssets.getInstance().load(MAP, TiledMap.class);
				GameAssets.getInstance().finishLoading();
				setField(s, "levelMap", GameAssets.getInstance().get(MAP, TiledMap.class));
				// practiceCompleted is set so that Play starts the race rather than a new player's
				// practice.
				s.gameStatic.practiceCompleted = true;
				tap(640, 444); // Play: the race starts on this level
				phase[0] = 1;
				return true;
			}
			// The loader holds no plank until the race has built the level; until then each frame
			// is passed over.
			MapLoader loader = (MapLoader) field(s, "levelLoader");
			Body plank = loader.getBodies().get("plank");
			if (plank == null) return true;
			Body wheel = (Body) field(s, "wheelBody");
			Light lamp = ((ObjectMap<String, Light>) field(loader, "lights")).get("lamp");
			// The map has a single particle object, so the first effect is spark.
			ParticleEffect spark = loader.getEffects().first();
			// Counted on every frame: 1 while the hinge holds the plank, 0 once it has broken.
			int joints = plank.getJointList().size;
			if (phase[0] == 1) { // just built
				v[0] = joints;
				v[1] = lamp.isActive() ? 1 : 0;
				v[2] = spark.isFree() ? 1 : 0;
				v[3] = s.rayHandler != null ? 1 : 0;
				// two joints that break in one step
				WeldJointDef weld = new WeldJointDef();
				// Welds ground to post at the origin; the same def builds both extra joints.
				weld.initialize(loader.getBodies().get("ground"), loader.getBodies().get("post"), new Vector2());
				BreakableContactListener broken = (BreakableContactListener) field(s, "breakListener");
				// Listing both new welds in brokenJoints makes the listener handle two joints in
				// the same step. The loop after it reads glGetError until it reports no error, so
				// the reading at the end counts only errors raised from here on.
				for (int i = 0; i < 2; i++) broken.brokenJoints.add(extra[i] = plank.getWorld().createJoint(weld));
				while (Gdx.gl.glGetError() != GL20.GL_NO_ERROR);
				phase[0] = 2;
			}
			// The plank's top is at (400 - 240) / 100 = 1.6 m with y up, so a wheel centre just
			// above 1.6 when the joint count first drops to 0 means the bike broke the weld by
			// landing on it.
			if (joints == 0 && v[4] == 0) v[4] = wheel.getWorldCenter().y; // where the bike was when the weld broke
			// Latches 1 once the effect has been started and has live particles, which happens
			// only after the stone reaches the switch.
			if (!spark.isFree() && spark.getEmitters().first().getActiveCount() > 0) v[5] = 1;
			// The final readings wait until GameScreen.elapsedTime reaches 4, leaving time for the
			// plank to fall and the crate to settle.
			if (GameScreen.elapsedTime < 4) return true;
			v[6] = plank.getWorldCenter().y;
			v[7] = lamp.isActive() ? 1 : 0;
			v[8] = loader.getBodies().get("crate").getWorldCenter().y;
			Array<Joint> left = new Array<Joint>();
			plank.getWorld().getJoints(left);
			// 1 if either extra weld is still among the world's joints.
			v[9] = left.contains(extra[0], true) || left.contains(extra[1], true) ? 1 : 0;
			// Read after the level and its water have been drawn for several seconds; only errors
			// since the drain above appear here.
			v[10] = Gdx.gl.glGetError();
			return false;
		});
		assertEquals("the weld holds the plank", 1, v[0], 0);
		assertTrue("and breaks as the bike lands on it: " + v[4], v[4] > 1.6f && v[4] < 2);
		// The plank's centre starts at 1.55 m, so below 1.2 it has dropped off the post.
		assertTrue("the plank falls", v[6] < 1.2f);
		assertEquals("box2dlights", 1, v[3], 0);
		assertEquals("the lamp is on", 1, v[1], 0);
		assertEquals("until the stone hits the switch", 0, v[7], 0);
		assertEquals("the sparks wait", 1, v[2], 0);
		assertEquals("until the stone hits the switch", 1, v[5], 0);
		// The pool spans (400 - 350) / 100 = 0.5 m to (400 - 270) / 100 = 1.3 m, and the 0.3 m
		// crate would sit at 1.45 on top of it. A centre between 1.1 and 1.35 therefore means it
		// floats partly submerged.
		assertTrue("the crate floats, partly under the surface at 1.3 m: " + v[8], v[8] > 1.1f && v[8] < 1.35f);
		assertEquals("both joints broken in one step are destroyed", 0, v[9], 0);
		assertEquals("no GL error drawing the level and its water", GL20.GL_NO_ERROR, v[10], 0);
	}

	/**
	 * The loading rules the level rests on: the encoded map read with the game's key, objects in
	 * metres with y turned up (100 px to the metre), body types, fixture values, the break limits
	 * of a breakable joint, a light, a waiting effect, water made kinematic; objects in tiles when
	 * asked; a tileset in a file of its own; a map not encoded, or one that names no atlas, is
	 * refused.
	 */
	@SuppressWarnings("unchecked")
	@Test
	public void encodedMapLoadsInMetres() throws Throwable {
		// o holds the checked objects and f the checked numbers. f[0..11] come from the loaded
		// world, in the order of got, and f[12..13] come from the tile-space map.
		final Object[] o = new Object[9];
		final float[] f = new float[14];
		play(600, (s, frame) -> {
			if (s.state != 0) return true;
			GameAssets.getInstance().load(MAP, TiledMap.class);
			GameAssets.getInstance().finishLoading();
			// A World of its own with gravity -8, so nothing the running GameScreen owns is
			// touched; the loader and the world are both disposed before the frame ends.
			World world = new World(new Vector2(0, -8), true);
			MapLoader loader = new MapLoader();
			// 0.01 turns pixels into metres, 100 px to the metre, as in the game.
			loader.setUnitScale(0.01f);
			loader.load(world, GameAssets.getInstance().get(MAP, TiledMap.class));
			ObjectMap<String, Body> bodies = loader.getBodies();
			Light lamp = ((ObjectMap<String, Light>) field(loader, "lights")).get("lamp");
			// A breakable joint's limits come back as its user data, taken from the two resistance
			// properties of hinge.
			ForceThreshold limits = (ForceThreshold) loader.getJoints().get("hinge").getUserData();
			ParticleEffect spark = loader.getEffects().first();
			o[0] = bodies.get("ground").getType();
			o[1] = bodies.get("plank").getType();
			o[2] = bodies.get("pool").getType();
			o[3] = bodies.containsKey("wheel_0");
			o[4] = loader.getJoints().get("hinge").getType();
			o[5] = lamp.getClass().getSimpleName() + " " + spark.isFree();
			// Worked values: ground at (0, 350) in a 400 px map gives (0, (400 - 350) / 100) = (0,
			// 0.5). The plank's centre gives ((150 + 50) / 100, (400 - 245) / 100) = (2, 1.55).
			// The lamp's centre gives (8.55, 1.95) and the spark's centre gives (8.5, 0.95).
			float[] got = {bodies.get("ground").getPosition().x, bodies.get("ground").getPosition().y,
					bodies.get("plank").getWorldCenter().x, bodies.get("plank").getWorldCenter().y,
					bodies.get("crate").getFixtureList().first().getDensity(),
					limits.reactionForceLength2Resistance, limits.reactionTorqueResistance,
					lamp.getX(), lamp.getY(), lamp.getDistance(), spark.getX(), spark.getY()};
			System.arraycopy(got, 0, f, 0, got.length);
			loader.dispose();
			world.dispose();
			for (int i = 0; i < 2; i++) {
				try {
					// plain.bin (i = 0) and bare.bin (i = 1) must each make finishLoading throw;
					// an index that loaded without error would leave its slot null.
					GameAssets.getInstance().load(DIR + (i == 0 ? "plain.bin" : "bare.bin"), TiledMap.class);
					GameAssets.getInstance().finishLoading();
				} catch (GdxRuntimeException e) {
					// Walks the cause chain so the slot keeps the innermost cause's message, the
					// one the asserts compare.
					for (Throwable t = e; t != null; t = t.getCause()) o[6 + i] = t.getMessage();
				}
			}
			TiledMapLoaderParameters inTiles = new TiledMapLoaderParameters();
			// Asks for object coordinates in tiles, so the plank's x of 150 px should read 150 /
			// 50 = 3.
			inTiles.convertObjectToTileSpace = true;
			GameAssets.getInstance().load(DIR + "tiles.bin", TiledMap.class, inTiles);
			GameAssets.getInstance().load(DIR + "ext.bin", TiledMap.class);
			GameAssets.getInstance().finishLoading();
			MapProperties plank = GameAssets.getInstance().get(DIR + "tiles.bin", TiledMap.class).getLayers().get("level")
					.getObjects().get("plank").getProperties();
			f[12] = plank.get("r58p", Float.class);
			f[13] = plank.get("r59p", Float.class);
			// A non-null tile with id 1 shows that ext.tsx, the external tileset file, was read.
			o[8] = GameAssets.getInstance().get(DIR + "ext.bin", TiledMap.class).getTileSets().getTile(1) != null;
			return false;
		});
		assertEquals(BodyType.StaticBody, o[0]);
		assertEquals(BodyType.DynamicBody, o[1]);
		assertEquals("water is kinematic", BodyType.KinematicBody, o[2]);
		assertEquals("a checkpoint is no body", false, o[3]);
		assertEquals(JointType.WeldJoint, o[4]);
		assertEquals("PointLight true", o[5]);
		// a body sits at its top-left corner; a joint, light or effect at its object's centre
		// the last two: the plank's corner in tiles of 50 px, when asked for
		assertArrayEquals(new float[] {0, 0.5f, 2, 1.55f, 0.5f, 100, 4, 8.55f, 1.95f, 3, 8.5f, 0.95f, 3, 3}, f, 1e-4f);
		assertTrue("a map not encoded is refused", String.valueOf(o[6]).startsWith("Error parsing XML"));
		assertEquals("a map that names no atlas is refused", "Couldn't load atlas", o[7]);
		assertEquals("a tileset file of single images", true, o[8]);
	}
}
