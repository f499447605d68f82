/*
 * Runs the bike game: it restores saved progress, loads a racer map plus a time-mode or
 * distance-mode level map into a Box2D world, and moves through an integer state (-1 splash, 0
 * menu, 1 riding, 2 and 3 time and distance game over, 4 time race complete, 5 practice complete)
 * that setState changes. Each frame update() turns touches or arrow keys into engine motor speed,
 * steps physics in up to four substeps, tracks distance, checkpoints and crashes, and steers the
 * camera; draw() renders sky, parallax layers, bodies and HUD. Level rebuilds end in buildLevel,
 * which resets per-run fields.
 */
package net.brateto.hardbike;

import box2dLight.RayHandler;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.Mesh.VertexDataType;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasRegion;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.maps.MapLayer;
import com.badlogic.gdx.maps.MapObject;
import com.badlogic.gdx.maps.MapProperties;
import com.badlogic.gdx.maps.tiled.TiledMap;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.Box2DDebugRenderer;
import com.badlogic.gdx.physics.box2d.Contact;
import com.badlogic.gdx.physics.box2d.ContactImpulse;
import com.badlogic.gdx.physics.box2d.ContactListener;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.Joint;
import com.badlogic.gdx.physics.box2d.JointEdge;
import com.badlogic.gdx.physics.box2d.Manifold;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.physics.box2d.WorldManifold;
import com.badlogic.gdx.physics.box2d.joints.MouseJoint;
import com.badlogic.gdx.physics.box2d.joints.MouseJointDef;
import com.badlogic.gdx.physics.box2d.joints.RevoluteJoint;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.ObjectMap;
import com.badlogic.gdx.utils.ScreenUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Random;

import net.brateto.text.FontRenderer;
import net.brateto.platform.Platform;
import net.brateto.tiled.AnimatedTile;
import net.brateto.tiled.ParticleEffect;
import net.brateto.tiled.MapLoader;
import net.brateto.tiled.PropertyUtils;
import net.brateto.tiled.Base64;
import net.brateto.tiled.SoundPlayer;
import net.brateto.tiled.TileBody;
import net.brateto.tiled.TileLayerRenderer;
import net.brateto.tiled.TiledMapAssetLoader;
import net.brateto.tiled.TiledMapLoaderParameters;
import net.brateto.util.MeasureUtil;
import net.brateto.f.floats.FloatMath;
import net.brateto.util.physics.contact.BodyHelper;
import net.brateto.util.physics.contact.BreakableContactListener;

/**
 * The screen is installed as the input processor in the constructor and in startGame, and as the
 * world's contact listener at the end of buildLevel. buildLevel removes it as the contact listener
 * while a level is being built.
 */
public final class GameScreen extends BaseScreen implements ContactListener {


	// per-tile-layer indexes
	int[] layer0 = { 0 };
	/**
	 * Each array holds one tile-layer index for mapRenderer.render. draw() passes them one at a
	 * time, so layers 0 to 4 can each get their own projection and parallax scroll.
	 */
	int[] layer1 = { 1 };
	int[] layer2 = { 2 };
	int[] layer3 = { 3 };
	int[] layer4 = { 4 };




	/**
	 * Converts map pixels to world metres. A 1280-pixel design width becomes 12.8 m, which is the
	 * camera width at zoom 1 set in the constructor.
	 */
	private static float unitScale = 0.01f; // m/px

	// timers
	static float elapsedTime = 0;

	// practice
	static int practiceGoal = 30;
	/**
	 * startPractice rewrites both values: 30 and 24 for a first practice, 50 and 25 when a player
	 * who already finished practice picks it again. Once distance reaches practiceMinDistance the
	 * lean latch stops pausing the ride, and reaching practiceGoal completes practice.
	 */
	static int practiceMinDistance = 24;

	/**
	 * Starts at -1 (splash). setState writes it after applying side effects. startGame sets 1
	 * directly and skips those side effects.
	 */
	int state = -1;

	// Set music
	private float volumeFadeSpeed = 0.25f; // per second
	/**
	 * currentVolume moves toward targetVolume at volumeFadeSpeed per second in update().
	 * volumeEpsilon keeps updateVolume from pushing changes smaller than 0.05 to the music player.
	 */
	private float currentVolume = 1f, targetVolume = 1f, volumeEpsilon = 0.05f;
	/**
	 * Set when a game-over or completion menu appears while a finger is still down. update() keeps
	 * calling updateTouchState while it is true, so ads show only after the finger lifts.
	 */
	boolean         touching;

	/**
	 * A playSound volume of at least menuSoundMark - 1 (9) marks a sound as allowed in menu
	 * states. playSound subtracts the full mark before playing.
	 */
	static float menuSoundMark = 10f;

	/**
	 * Serializes GameStatic for the save file read in the constructor and written in pause().
	 */
	private Json json = new Json();

	private Vector3     touchVector = new Vector3();

	/**
	 * pixelScale is the screen width divided by 1280, so HUD sizes written for a 1280-wide screen
	 * scale with the device. The viewport is divided by cameraZoom, so a larger zoom shows less
	 * world.
	 */
	private float                   pixelScale = 1;
	private float                   cameraZoom = 1.0f;



	// handle special objects
	private Rectangle tmpRect = new Rectangle();
	private Vector3 labelPos = new Vector3();
	/**
	 * Rotation in degrees of the practice spinner icons. draw() advances it at 30 degrees per
	 * second and wraps it at 360.
	 */
	private float   spinAngle = 0f;

	private boolean dataLoaded = false;

	// practice
	boolean                timeModeBeforePractice = false;
	/**
	 * Set together with gameStatic.practiceCompleted when the practice distance goal is met in
	 * update().
	 */
	boolean                practiceGoalReached    = false;

	/**
	 * Holds joints that buildLevel collects by name. When the bike crashes, update() destroys them
	 * and clears the list, so they are destroyed only once per run.
	 */
	private Array<Joint> wheelJoints = new Array<Joint>();
	/**
	 * Makes the crash branch in update() open the game-over menu only once per run. buildLevel
	 * clears it, and practice completion sets it.
	 */
	private boolean finishHandled = false;

	// support switch mode in game-----------------------------------
	private Array<Body> bodyBuffer = new Array<Body>();
	/**
	 * Scratch arrays reused by clearWorld, so clearing the world does not allocate new arrays each
	 * time.
	 */
	private Array<Joint> jointBuffer = new Array<Joint>();


	/**
	 * While paused, update() does nothing. pause() sets it and resume() clears it.
	 */
	private boolean paused = false;
	/**
	 * Group indexes read from the first fixture of the wheel and "than" bodies in buildLevel. The
	 * contact callbacks compare fixture group indexes against them to recognise wheel contacts and
	 * bike hits.
	 */
	private short wheelGroup = 0, bikeGroup = 0;

	// handle bike lean
	private float maxSpeed = 1;
	/**
	 * segmentCount comes from a map property. The ground has segmentCount - 1 clones, laid out
	 * segmentSpacing apart, where segmentSpacing is the ground body's width.
	 */
	private int segmentCount = 0;
	private float segmentSpacing = 0;

	// checkpoints and races
	Array<Vector2> checkPoints = new Array<Vector2>();
	/**
	 * Parallel to checkPoints: each entry is the racer body name whose position the matching
	 * checkpoint places at the start.
	 */
	Array<String> checkPointNames = new Array<String>();
	/**
	 * The x where a time race ends. buildLevel replaces the value from the map properties with the
	 * last checkpoint's x when there are at least two checkpoints.
	 */
	private float finishX = 0f;
	/**
	 * Seconds left in the READY countdown after a resume. While it is above zero, update() skips
	 * physics. A value of -1 means no countdown.
	 */
	private float readyTimer = -1f;
	private Vector2 viewSize = new Vector2();

	// drive control
	private  boolean motorDriven = false;

	/**
	 * Recomputed in every physics substep from the touch pointers and the arrow keys.
	 */
	private boolean touchRight = false, touchLeft = false;
	private boolean finishReached = false;
	// set notice sound
	boolean forwardNoticeArmed = false, backNoticeArmed = false;

	// control
	boolean leanForward = false, leanBack = false;
	/**
	 * No code in this class reads extraFlag.
	 */
	boolean extraFlag = false;
	/**
	 * In practice, true while the rider leans past a threshold and the player has not yet touched
	 * the prompted side. While it is true, physics and motor control pause.
	 */
	private boolean leanLatched = false;
	boolean practiceActive = false;

	/**
	 * Scratch vectors reused every frame. bikePos keeps its last value if bikeBody becomes null,
	 * so the camera and the crash test still have a position.
	 */
	private Vector2 bikePos = new Vector2(0,0);
	private Vector2 wheelPos = new Vector2(0,0);
	private Vector2 bodyVelocity = new Vector2(0,0);


	Color tmpColor = new Color();
	private Color accentColor = new Color(240f/255f, 206f/255f, 126f/255f, 1.0f);

	/**
	 * The sky-gradient shader. It is compiled the first time a map defines gradient colors and
	 * kept until dispose().
	 */
	ShaderProgram shader = null;
	private Random random = new Random();


	/**
	 * Scratch vectors shared by ground and tree recycling in update() and by particle spawning, so
	 * neither allocates per frame.
	 */
	Vector2 spawnDir = new Vector2(0,0);
	Vector2 spawnVel = new Vector2(0,0);


	private Sound clickSound;
	private Sound noticeSound;

	// Sound player
	private ObjectMap<String, SoundPlayer> soundCache = new ObjectMap<String, SoundPlayer>();

	//Globally adjusts all playable sounds
	float sfxVolume = 1.0f;


	// record best hit
	boolean newBest = false;


	/**
	 * May be null. Every use in this class checks for null first.
	 */
	private Platform platform;

	// save static variable---------------------------------------
	GameStatic gameStatic;

	private FontRenderer font;
	private Music music;

	/**
	 * Gravity points down at 8 m/s². The screen keeps one world for its whole life: clearWorld
	 * empties it instead of replacing it.
	 */
	private World world;
	/**
	 * Collects fixtures, bodies and joints to remove. update() destroys them after each world
	 * step, and postSolve passes joint loads to it.
	 */
	private BreakableContactListener breakListener;

	/**
	 * racerMap holds the bike and never changes. levelMap is the time or distance map, and it is
	 * swapped whenever the mode changes.
	 */
	private TiledMap racerMap, levelMap;
	private OrthographicCamera camera;
	/**
	 * batch and spriteBatch refer to the same PolygonSpriteBatch.
	 */
	PolygonSpriteBatch batch;

	private TextureAtlas menuAtlas;

	/**
	 * Atlas regions for the HUD, the fade overlay and the practice prompts.
	 */
	private AtlasRegion blackRegion,

	checkPointRegion,
	timeBarRegion,

	exitRegion,
	boxRegion,
	controlRegion,
	practiceRegion,

	spinnerRegion;

	/**
	 * Owns the menu screens. handleAction receives its button names through the callback and hooks
	 * objects made in the constructor.
	 */
	private MenuManager menuController;



	/**
	 * The order of steps matters. The save is read first because the level map depends on
	 * isTimeMode. Maps are queued and finishLoading runs before they are fetched. The world exists
	 * before loadMap builds bodies. During that first build the camera is still null, so
	 * buildLevel skips camera placement. setState(-1) comes last because it uses the menu
	 * controller.
	 */
	public GameScreen (Platform platform) {
		// Lets the Back key reach keyDown, where it is handled as the Exit action.
		Gdx.input.setCatchBackKey(true);
		this.platform = platform;

		// read data saving
		dataLoaded = false;
		// read data from file
		try {
			// The save is XOR-ed with a key built from Base64.key and then decoded. pause()
			// encodes and then XORs, and the two orders must stay mirrored. Any read or parse
			// failure starts from a fresh GameStatic.
			FileHandle fileHandle = Gdx.files.local("data/dtstat");
			byte[] data = fileHandle.readBytes();
			byte[] copy = data.clone();
			Base64.xorCrypt(data, copy, (Base64.key+"random2328181fsj").getBytes());
			String js = Base64.decode(new String(copy));
			gameStatic = json.fromJson(GameStatic.class, js);
		} catch (Exception ignored) {
			gameStatic = new GameStatic();
		}
		// Covers a parse that returns null instead of throwing, so gameStatic is never null after
		// this point.
		if (gameStatic == null) {
			gameStatic = new GameStatic();
		}

		// The stored version code is refreshed from the platform on each launch.
		if (this.platform != null) gameStatic.versionCode = this.platform.getVersionCode();

		// Tile bodies play their sounds through this screen's playSound.
		TileBody.setSoundPlayer(this);
		// Preloads the sounds used during play into soundCache. loadSound returns null for a name
		// whose mp3 file does not exist.
		loadSound("explosion");
		loadSound("water_drop");
		loadSound("hurt");
		loadSound("collide");

		// The click and notice sounds keep their raw Sound handles for direct use.
		clickSound = loadSound("click").sound;
		noticeSound = loadSound("notice").sound;

		// These static registries outlive a screen instance, so they are emptied before any body
		// is built.
		BodyHelper.cache.clear();
		TileBody.clearAll();

		font = FontRenderer.getInstance();

		// Map textures get mipmaps and linear filtering, since the layers are drawn at varying
		// scales for zoom and parallax.
		TiledMapLoaderParameters params = new TiledMapLoaderParameters();
		params.generateMipMaps = true;
		params.magFilter = TextureFilter.Linear;
		params.minFilter = TextureFilter.Linear;


		// queue the maps and load them
		queueAsset("racer/racer.bin", TiledMap.class, params);
		queueAsset("maps/mapDistance.bin", TiledMap.class, params);
		queueAsset("maps/mapTime.bin", TiledMap.class, params);

		// music
		music = getAsset("data/audio/music.mp3", Music.class);
		// Blocks until every queued asset is loaded, so the map getAsset calls below return loaded
		// maps.
		GameAssets.getInstance().finishLoading();

		world = new World(new Vector2(0, -8), true) ;
		world.setAutoClearForces(true);
		this.breakListener = new BreakableContactListener(new ObjectConverter(this));

		// auto select map base on game mode
		racerMap = getAsset("racer/racer.bin", TiledMap.class);
		// The saved mode decides which level map the first build uses.
		if (gameStatic.isTimeMode) levelMap = getAsset("maps/mapTime.bin", TiledMap.class);
		else levelMap = getAsset("maps/mapDistance.bin", TiledMap.class);
		loadMap(levelMap);

		Gdx.input.setInputProcessor(this);

		// create custom camera
		pixelScale = Gdx.graphics.getWidth() / 1280f;
		camera = new OrthographicCamera();
		// At zoom 1 the view is 12.8 m wide, and its height keeps the screen's aspect ratio. For
		// example, on a 1920x1080 screen pixelScale is 1.5, so the height is 0.01 × 1080 / 1.5 =
		// 7.2 m.
		camera.viewportWidth = unitScale * 1280 / cameraZoom;
		camera.viewportHeight = unitScale * Gdx.graphics.getHeight() / pixelScale / cameraZoom;
		camera.position.set(camera.viewportWidth / 2, camera.viewportHeight / 2, 0);
		camera.update();

		// reuse sprite batch
		spriteBatch = new PolygonSpriteBatch();
		// batch is an alias of spriteBatch, so dispose() releases both by disposing spriteBatch.
		batch = spriteBatch;
		menuAtlas = getAsset("data/gamemenu/menuAtlas.atlas", TextureAtlas.class);


		blackRegion = menuAtlas.findRegion("black");
		checkPointRegion = menuAtlas.findRegion("checkPointWhite");
		// The time bar is drawn with the black region, tinted to 40% alpha in draw().
		timeBarRegion = blackRegion;

		exitRegion = menuAtlas.findRegion("buttonExit");
		boxRegion = menuAtlas.findRegion("box");
		controlRegion = menuAtlas.findRegion("control");
		practiceRegion = menuAtlas.findRegion("practice");
		// This replaces the wheel region that buildLevel assigned during the loadMap call above.
		// The next buildLevel call sets it to the wheel region again.
		spinnerRegion = menuAtlas.findRegion("_0011_Layer-56");

		// create menu
		MenuCallbackImpl callback = new MenuCallbackImpl(this);
		MenuHooks hooks = new MenuHooks(this);
		menuController = new MenuManager(callback, menuAtlas, this, hooks);
		// The main menu is shown and then immediately replaced by the splash menu through
		// setState(-1).
		menuController.showMenu(MenuState.MENU_MAIN);
		menuController.resize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());

		// start game
		state = -1;
		// state is set to -1 just above, so setState's case -1 runs with the splash as both old
		// and new state.
		setState(-1);
	}


	/**
	 * Each case applies the side effects of its state. this.state is written at the end, so the
	 * cases can still read the previous state. Case 0 relies on this to decide whether to rebuild
	 * the level.
	 */
	private void setState(int state) {
		// Clears any countdown, so READY never carries into a menu or a new state.
		readyTimer = -1f;
		switch (state) {
			case -1:
				this.menuActive = false;
				menuController.showMenu(MenuState.MENU_FLASH);
				// The splash menu is drawn at 1.8 times its normal scale, and all menus are reset.
				menuController.scale = 1.8f;
				menuController.resetMenus();
				this.state = state;
				if (this.platform != null) {
					this.platform.hideAds();
					this.touching = false;
				}
			break;
			case 0:
				this.menuActive = true;
				menuController.showMenu(MenuState.MENU_MAIN);
				// Coming from the splash, the level built at launch is kept. From any other state
				// the level is rebuilt. this.state is set to 0 before the rebuild, so buildLevel
				// treats it as a menu run: it picks a random checkpoint and drives the wheel
				// itself.
				if (this.state != 0) {
					boolean shouldReset = (this.state != -1);
					this.state = state;
					if (shouldReset) {
						// reset map
						restartLevel();
					}
				}
				if (this.platform != null) {
					this.platform.hideAds();
					this.touching = false;
				}
				// In the menu, music plays looped at full volume at once, with no fade.
				if (gameStatic.soundOn && music != null) {
					music.play();
					music.setLooping(true);
					targetVolume = 1f;
					currentVolume = targetVolume;
					updateVolume();
				}
			break;
			case 1:
				startGame();
			break;
			case 2:
				// A crash in a time race. The motor is switched off so the wheel rolls freely, and
				// ads appear once no finger is down.
				menuController.showMenu(MenuState.MENU_OVER_TIME);
				if (engineJoint != null) {
					if (engineJoint.isMotorEnabled()) engineJoint.enableMotor(false);
				}
				updateTouchState();
				// reduce noise level
				if (gameStatic.soundOn && music != null) {
					// The music fades out at 0.5 per second. From the gameplay volume of 0.4 this
					// takes 0.8 s.
					targetVolume = 0f;
					volumeFadeSpeed = 0.5f;
					updateVolume();
				}
			break;
			case 3:
				menuController.showMenu(MenuState.MENU_OVER_DISTANCE);

				if (engineJoint != null) {
					if (engineJoint.isMotorEnabled()) engineJoint.enableMotor(false);
				}
				updateTouchState();
				if (gameStatic.soundOn && music != null) {
					// reduce noise level
					targetVolume = 0f;
					volumeFadeSpeed = 0.5f;
					updateVolume();
				}
			break;
			case 4:
				// A finished time race snaps the music back to full volume.
				menuController.showMenu(MenuState.MENU_COMPLETE_TIME);
				if (engineJoint != null) {
					if (engineJoint.isMotorEnabled()) engineJoint.enableMotor(false);
				}
				updateTouchState();
				// increase level when win
				if (gameStatic.soundOn && music != null) {
					targetVolume = 1f;
					currentVolume = targetVolume;
					volumeFadeSpeed = 1f;
					updateVolume();
				}
			break;
			case 5:
				// practice complete
				this.finishHandled = true;
				menuController.showMenu(MenuState.MENU_COMPLETE_PRACTICE);
				if (engineJoint != null) {
					if (engineJoint.isMotorEnabled()) engineJoint.enableMotor(false);
				}
				if (gameStatic.soundOn && music != null) {
					targetVolume = 1f;
					currentVolume = targetVolume;
					volumeFadeSpeed = 1f;
					updateVolume();
				}
				break;
		}
		// Only the game-over and race-complete states refresh the leaderboard values.
		// worldBestTime is reformatted only when it parses to a positive number of seconds;
		// otherwise the platform's string is kept as it is.
		if ((state == 2 || state == 3 || state == 4) && this.platform != null) {
			this.platform.refreshScores();
			gameStatic.worldBestDistance = this.platform.getBestDistance();
			gameStatic.worldBestTime = this.platform.getBestTime();

			float check = MeasureUtil.parseSeconds(gameStatic.worldBestTime);
			if (check > 0f) gameStatic.worldBestTime = MeasureUtil.formatTime(check);
		}
		// Runs for every case, including the cases that already wrote the state.
		this.state = state;
	}

	/**
	 * Shows ads only when no finger is down and practice is off. While a finger stays down,
	 * touching remains true and update() calls this again every frame until the finger lifts.
	 */
	private void updateTouchState() {
		if (platform != null) {
			if (!Gdx.input.isTouched()) {
				if (!this.practiceActive) platform.showAds();
				touching = false;
			}
			else touching = true;
		}
	}

	/**
	 * Sends currentVolume to the player only when it differs from the player's volume by at least
	 * 0.05, so a fade changes the volume in steps of about that size. music must be non-null, and
	 * every caller checks this.
	 */
	private void updateVolume() {
		if (!(Math.abs(currentVolume - music.getVolume()) < volumeEpsilon)) music.setVolume(currentVolume);
	}

	/**
	 * Does not rebuild the level itself. It starts a 0.2 s fade to black, and update() calls
	 * restartLevel once fadeTimer drops below zero, then fades back in until fadeTimer reaches
	 * -0.2.
	 */
	final void startGame() {
		if (gameStatic.soundOn && music != null) {
			targetVolume = 0.4f; // lower during gameplay
			volumeFadeSpeed = 0.25f;
			updateVolume();
		}

		// reset checkpoint
		if (this.state == 4) {
			gameStatic.resetCheckPoint();
			this.progressPercent = 0;
		}
		Gdx.input.setInputProcessor(this);
		// state is set directly, without setState, so menus, ads and readyTimer are left as they
		// are.
		state = 1;
		// A call during a fade that is already running does not restart the timer.
		if (!fadingIn) {
			this.fadeTimer = 0.2f;
			fadingIn = true;
			fadeOutStarted = false;
		}
	}


	/**
	 * Destroying a body in Box2D also destroys the joints attached to it. If bodies went first,
	 * jointBuffer would hold handles to joints that were already freed, so joints are destroyed
	 * first.
	 */
	private void clearWorld (World world) {
		crashed = false;
		world.getBodies(bodyBuffer);
		world.getJoints(jointBuffer);

		// dispose joints BEFORE bodies
		for (int i = 0; i < jointBuffer.size; i++) {
			Joint joint = jointBuffer.get(i);
			if (joint != null) world.destroyJoint(joint);
		}
		for (int i = 0; i < bodyBuffer.size; i++) {
			Body body = bodyBuffer.get(i);
			if (body != null) world.destroyBody(body);
		}
		jointBuffer.clear();
		bodyBuffer.clear();
	}


	/**
	 * Dispatches menu button names. The mode buttons are handled only in state 0, and the other
	 * actions work in any state. Mode buttons reload the map only when the mode actually changes;
	 * pressing the mode that is already active behaves like Play.
	 */
	protected final void handleAction(String actionName)
	{
		if (actionName == null) return;

		// An empty name plays no click and matches no action.
		if (!actionName.equals("") && gameStatic.soundOn) clickSound.play();

		// set mode
		if (state == 0) {
			if (actionName.equals("buttonMode")) {
				// Flips the mode and loads the matching map, which rebuilds the whole level.
				gameStatic.isTimeMode = !gameStatic.isTimeMode;
				if (gameStatic.isTimeMode) {
					levelMap = getAsset("maps/mapTime.bin", TiledMap.class);
				}
				else {
					levelMap = getAsset("maps/mapDistance.bin", TiledMap.class);
				}
				loadMap(levelMap);

			}
			else if (actionName.equals("ModeDistance")) {
				// press this button to return from time mode
				if (gameStatic.isTimeMode) {
					gameStatic.isTimeMode = !gameStatic.isTimeMode;
					if (gameStatic.isTimeMode) {
						levelMap = getAsset("maps/mapTime.bin", TiledMap.class);
					}
					else {
						levelMap = getAsset("maps/mapDistance.bin", TiledMap.class);
					}
					loadMap(levelMap);
				}
				// start game when distance mode is already active
				else handleAction("Play");
			}
			else if (actionName.equals("ModeTime")) {
				if (!gameStatic.isTimeMode) {
					gameStatic.isTimeMode = !gameStatic.isTimeMode;
					if (gameStatic.isTimeMode) {
						levelMap = getAsset("maps/mapTime.bin", TiledMap.class);
					}
					else {
						levelMap = getAsset("maps/mapDistance.bin", TiledMap.class);
					}
					loadMap(levelMap);
				}
				// play
				else handleAction("Play");
			}
		}
		// practice action always starts practice
		if (actionName.equals("practice")) {
			// startPractice(true) always enables practice, and setState(1) then starts the fade
			// into the run.
			startPractice(true);
			setState(1);
		}

		// cause start game--------------------------------------
		else if (actionName.equals("Play")) {
			// From practice completion, Play finishes practice and starts a normal run. From the
			// menu, new players are sent into practice first (startPractice(false) turns practice
			// off for everyone else). From any other state, the level restarts.
			if (state == 5) {
				finishPractice();
			}
			else if (state == 0) {
				// new players get the practice run first
				startPractice(false);
				setState(1);

			}
			else startGame();
		}

		// set sound in menu--------------------------------------
		else if (actionName.equals("SoundOn")) {
			// The SoundOn action switches sound off and stops the music, and SoundOff switches
			// sound on and starts looping music.
			gameStatic.soundOn = false;
			if (music != null) {
				if (gameStatic.soundOn) {
					music.play();
					music.setLooping(true);
				}
				else {
					music.stop();
				}
			}
		}

		else if (actionName.equals("SoundOff")) {
			gameStatic.soundOn = true;
			if (music != null) {
				if (gameStatic.soundOn) {
					music.play();
					music.setLooping(true);
				}
				else {
					music.stop();
				}
			}
		}

		// if exit button pressed---------------------------------
		if (actionName.equals("Exit")) {
			// from a game over menu
			if (this.state == 2 || this.state == 4 || this.state == 3) {
				// From a game-over or completion menu, any practice mode switch is undone, and
				// setState(0) rebuilds the level for the menu because the previous state is not
				// -1.
				exitPractice();
				setState(0);
			}
			else if (this.state == 0) {
				// exit game
				Gdx.app.exit();
			}
			// return to menu from the game
			else if (this.state == 1 || this.state == 5) {
				exitPractice();
				setState(0);
			}
		}

		// show high scores------------------------------------------------
		if (actionName.equals("HighScore")) {
			if (this.platform != null) this.platform.showLeaderboards();
		}


		// share result------------------------------------------------
		if (actionName.equals("Share")) {
			if (this.platform != null) {
				// Reads the whole framebuffer as RGBA, 4 bytes per pixel. GL rows start at the
				// bottom of the screen, so the loop reverses the row order: on a 720-pixel-high
				// screen, row 0 of the copy comes from row 719.
				int w = Gdx.graphics.getWidth();
				int h = Gdx.graphics.getHeight();
				Pixmap pixmap = ScreenUtils.getFrameBufferPixmap(0, 0, w, h);

				// flip vertical y with TEXTURE COORD
				ByteBuffer pixels = pixmap.getPixels();
				// A temporary buffer of w × h × 4 bytes that receives the rows in reversed order.
				byte[] lines = new byte[w * h * 4];
				int numBytes = w * 4;
				for (int i = 0; i < h; i++) {
					((Buffer) pixels).position((h - i - 1) * numBytes);
					pixels.get(lines, i * numBytes, numBytes);
				}
				((Buffer) pixels).clear();
				// The reordered rows replace the pixmap's pixels before it is shared.
				pixels.put(lines);

				this.platform.shareScreenshot(pixmap, "Check out Hardest Bike\n");
			}
		}

		// rate---------------------------------------
		if (actionName.equalsIgnoreCase("Rate")) {
			if (this.platform != null) this.platform.resetScores();
		}
	}

	/**
	 * fromPracticeButton is true only for the practice button. For Play from the menu it is false,
	 * and practice then starts only for players without any progress.
	 */
	private void startPractice(boolean fromPracticeButton) {
		// hasProgress marks a player with any progress: a best time, a checkpoint, a best distance
		// of 20 m or more, or a finished practice. Such players skip the automatic practice; the
		// practice button always starts it.
		boolean hasProgress = (gameStatic.lastBestTime > 0f || gameStatic.lastCheckPoint > 0 || gameStatic.lastBestDistance >= 20f || gameStatic.practiceCompleted);
		if (fromPracticeButton || !hasProgress) {
			// A repeat practice, after practice was completed, asks for 50 m instead of 30 m.
			if (fromPracticeButton && gameStatic.practiceCompleted) {
				practiceGoal = 50;
				practiceMinDistance = 25;
			} else {
				practiceGoal = 30;
				practiceMinDistance = 24;
			}
			this.practiceGoalReached = false;
			// The pre-practice mode is recorded only on entry. Restarting practice while already
			// in it therefore does not overwrite the recorded mode with distance mode.
			if (!this.practiceActive) {
				this.timeModeBeforePractice = gameStatic.isTimeMode;
			}

			// practice only in basic mode
			if (gameStatic.isTimeMode) {
				gameStatic.isTimeMode = false;
				levelMap = getAsset("maps/mapDistance.bin", TiledMap.class);
				loadMap(levelMap);
			}
			this.practiceActive = true;
		} else {
			// Players with progress who press Play from the menu leave practice mode off.
			this.practiceActive = false;
		}
	}

	/**
	 * Does nothing unless practice is active. Otherwise it saves the completion flag, restores the
	 * earlier mode and fades into a normal run.
	 */
	final void finishPractice() {
		// finish practice then record to statistics
		if (this.practiceActive) {
			gameStatic.practiceCompleted = true;
			exitPractice();
			// start game
			startGame();
		}
	}

	/**
	 * Practice always runs in distance mode, so the time map is reloaded only when the player came
	 * into practice from time mode.
	 */
	private void exitPractice() {
		if (this.practiceActive) {
			if (gameStatic.isTimeMode != this.timeModeBeforePractice) {
				// return to the mode used before practice
				gameStatic.isTimeMode = !gameStatic.isTimeMode;
				if (gameStatic.isTimeMode) {
					levelMap = getAsset("maps/mapTime.bin", TiledMap.class);
				}
				else {
					levelMap = getAsset("maps/mapDistance.bin", TiledMap.class);
				}
				loadMap(levelMap);


			}
			// leave practice
			this.practiceActive = false;
		}

	}


	// world was destroyed one time to clear
	private void loadMap (TiledMap m) {
		// setup batched map renderer
		if (mapRenderer == null) {
			// The renderer is created once and then pointed at each new map. Its unit scale is
			// kept equal to unitScale, so tile layers line up with physics metres.
			mapRenderer = new TileLayerRenderer(m, unitScale);
		}
		else {
			if (mapRenderer.getUnitScale() != unitScale) mapRenderer.setUnitScale(unitScale);
			mapRenderer.setMap(m);
		}
		// The mouse joint belonged to bodies that are about to be destroyed, so only the handle is
		// dropped here.
		mouseJoint = null;
		crashed = false;

		// destroy old level and physics
		{
			// The level loader is created once and reset on later loads, so it carries no bodies
			// or joints from the previous map.
			if (levelLoader == null) levelLoader = new MapLoader();
			else levelLoader.reset();
			// Tile registrations refer to bodies that clearWorld is about to destroy, so they are
			// cleared first.
			TileBody.clearAll();
			clearWorld(world);

			// The bike is loaded into the world first. Its body and joint maps are then handed to
			// buildLevel, which places the bike at the start and merges them into the level
			// loader.
			if (racerMap != null) {
				loadRacer(racerMap);
				ObjectMap<String, Body> racerBodies = racerLoader.getBodies();
				ObjectMap<String, Joint> racerJoints = racerLoader.getJoints();
				buildLevel(racerBodies, racerJoints, m, false);
			} else {
				buildLevel(null, null, m, false);
			}
		}

		// groundBody has only just been found by buildLevel, so bodyA is set after the build to
		// point at the new level's ground.
		if (mouseJointDef == null) mouseJointDef = new MouseJointDef();
		mouseJointDef.bodyA = groundBody;
		mouseJointDef.collideConnected = true;
		mouseJointDef.maxForce = 500;
	}

	private void loadRacer (TiledMap m) {
		// Reuses the racer loader and loads the bike from the given map into the current world at
		// unitScale.
		if (racerLoader == null) racerLoader = new MapLoader();
		else racerLoader.reset();

		racerLoader.setUnitScale(unitScale);
		racerLoader.load(world, m);
	}

	/**
	 * levelLoader holds the level's bodies and joints, with the racer's merged in by buildLevel.
	 * racerLoader holds only the bike.
	 */
	private MapLoader levelLoader, racerLoader;

	private TileLayerRenderer mapRenderer;
	RayHandler rayHandler;
	private Body wheelBody;
	private Array<ParticleEffect> effects;
	private Body groundBody;
	/**
	 * Accumulates the counts returned by TileBody.updateVisibility. buildLevel resets it to zero.
	 */
	private int renderedCount;
	private Body riderBody;
	private Body frameBody;
	/**
	 * The origin for distance: distance is the wheel's x minus this x, so it reads 0 at the start
	 * and is negative behind it.
	 */
	private Vector2 checkPointPos;
	private TileBody segmentTemplate;
	/**
	 * The ground clones that update() moves ahead of or behind the camera.
	 */
	private Array<TileBody> segmentSprites;


	/**
	 * Every registered tile body whose name contains "tree". They are recycled like the ground
	 * clones but placed just outside the view.
	 */
	private Array<TileBody> treeSprites;
	private int mapWidthPixels;
	/**
	 * The frame body's angle at build time. Practice measures the lean relative to it, so any tilt
	 * the map gives the frame is ignored.
	 */
	private float frameStartAngle;
	private boolean fadingIn;
	private float fadeTimer;


	/**
	 * Makes sure the fade calls restartLevel only once, at the moment fadeTimer first drops below
	 * zero.
	 */
	private boolean fadeOutStarted;
	/**
	 * Cleared when the engine starts outside practice, and by the splash case of setState.
	 */
	private boolean menuActive;

	private Body bikeBody;
	/**
	 * The revolute joint named joint_main. update() drives the bike through its motor: a negative
	 * speed moves right and a positive speed moves left.
	 */
	private RevoluteJoint engineJoint;


	/**
	 * Finishes a level after the racer is loaded. It reads the checkpoints, picks the start,
	 * shifts the bike there, loads or reloads the level with the racer merged in, finds the named
	 * parts and joints, builds the sky gradient and the ground clones, and resets every per-run
	 * value. restored selects reload instead of a fresh load.
	 */
	private void buildLevel(ObjectMap<String, Body> racerBodies, ObjectMap<String, Joint> racerJoints, TiledMap m, boolean restored) {

		// chi cho phep nap lai thong tin cho doi tuong
		this.levelLoader.setUnitScale(unitScale);
		// Restarts the visibility count for the new level.
		this.renderedCount = 0;

		this.checkPoints.clear();
		this.checkPointNames.clear();

		// now find where is the track need to start
		Vector2 pos = new Vector2(0, 0);
		this.checkPointPos = null;

		// find unit scale, finishPoint and total check point
		float unit = PropertyUtils.getProperty(m.getProperties(), TiledMapAssetLoader.tags.unitScaleKey, 1f);
		// A non-positive unit property falls back to 1, so checkpoint positions are never
		// collapsed to zero or mirrored.
		if (unit <= 0) unit = 1f;

		// The highest checkpoint suffix that is scanned is one less than this property, which
		// defaults to 20.
		int total = PropertyUtils.getProperty(m.getProperties(), TiledMapAssetLoader.tags.noStageMaxKey, 20);
		// finishX starts as the product of two map properties and unitScale. It is replaced
		// further down by the last checkpoint's x when there are at least two checkpoints.
		float width = unitScale * PropertyUtils.getProperty(m.getProperties(), TiledMapAssetLoader.tags.region4Name, 0f);
		this.finishX = PropertyUtils.getProperty(m.getProperties(), TiledMapAssetLoader.tags.region2Name, 0f) * width;
		if (racerBodies != null) {
			// number of check point
			for (int n = 0; n < total; n++) {
				// The outer loop runs over the suffix n, so checkpoints are added in suffix order
				// whatever their layer order is. Each value of n scans every object of every
				// visible layer.
				for (MapLayer layer : m.getLayers()) if (layer.isVisible()) {
					for (MapObject object : layer.getObjects()) {
						// next we need all visible object
						String type = PropertyUtils.getProperty(object.getProperties(), TiledMapAssetLoader.tags.region60Name, "");
						if (type.equals(TiledMapAssetLoader.tags.checkPoint) && object.isVisible() && object.getName() != null){
							// split name
							String[] part = object.getName().split("_");
							// A name counts when it is a racer body name, followed by an
							// underscore and the current n. For example, "X_2" is taken while n is
							// 2 if a racer body is named X.
							if (part != null && part.length > 0 && object.getName().equalsIgnoreCase(part[0]+"_"+n) && racerBodies.containsKey(part[0])) {
								int x = PropertyUtils.getProperty(object.getProperties(), TiledMapAssetLoader.tags.region58Name, 0);
								int y = PropertyUtils.getProperty(object.getProperties(), TiledMapAssetLoader.tags.region59Name, 0);
								// The properties hold pixels, which are converted to metres and
								// multiplied by the map's unit factor.
								Vector2 v = new Vector2(x * this.levelLoader.getUnitScale() * unit, y * this.levelLoader.getUnitScale() * unit);
								checkPoints.add(v);
								checkPointNames.add(part[0]);
							}
						}
					}
				}
			}
		}

		// find all check point and bodyName start position
		int id = gameStatic.lastCheckPoint;
		String checkName = null;
		// the menu starts at a random check point
		if((this.state == 0 || this.state == -1) && checkPoints.size > 2) {
			// Menu runs pick a random start among all checkpoints except the last one, which is
			// the finish. With 5 checkpoints the index is 0 to 3. This needs at least 3
			// checkpoints.
			id = MathUtils.random(0, checkPoints.size-2);
		}
		// from start point if time mode off
		if (!gameStatic.isTimeMode) id = 0;

		// check point must exists in time mode if have more than 1 object with name
		if (id < checkPoints.size && id >= 0) {
			// An id outside the list, such as a saved checkpoint beyond this map's count, leaves
			// the start at the origin. During a running time race it also resets the saved
			// checkpoint.
			checkName = checkPointNames.get(id);
			pos.set(checkPoints.get(id));
			checkPointPos = new Vector2(pos);
		}
		// reset checkpoint when game start
		else if (gameStatic.isTimeMode && this.state == 1) {
			gameStatic.resetCheckPoint();
			this.progressPercent = 0;
		}
		// the last check point is the finish
		if (checkPoints.size > 1) {
			// The last checkpoint's x overrides the finish computed from the map properties.
			finishX = checkPoints.get(checkPoints.size-1).x;
		}

		// Without numbered checkpoints, the first checkpoint object whose name is a racer body's name
		// becomes the start.
		if (checkPoints.size == 0 && racerBodies != null){
			// in each layer
			for (MapLayer layer : m.getLayers()) if (layer.isVisible()) {
				for (MapObject object : layer.getObjects()) {
					// next we need all visible object
					String type = PropertyUtils.getProperty(object.getProperties(), TiledMapAssetLoader.tags.region60Name, "");
					if (type.equals(TiledMapAssetLoader.tags.checkPoint) && object.isVisible() && object.getName() != null && racerBodies.containsKey(object.getName())) {
						checkName = object.getName();
						// position in custom properties has been store in pixels, so we must multiple with scale
						int x = PropertyUtils.getProperty(object.getProperties(), TiledMapAssetLoader.tags.region58Name, 0);
						int y = PropertyUtils.getProperty(object.getProperties(), TiledMapAssetLoader.tags.region59Name, 0);
						pos.set(x * this.levelLoader.getUnitScale() * unit, y * this.levelLoader.getUnitScale() * unit);
						checkPointPos = new Vector2(pos);
						break;
					}
				}
			}
		}

		// move the bike parts to the start position

		if (checkName != null && racerBodies != null){
			// Every racer body is shifted by the offset that brings the named body's centre to
			// the start, so the bike's parts keep their relative layout.
			Body startBody = racerBodies.get(checkName);
			// The shift is measured from the named body's centre of mass, not from its origin.
			Vector2 v = startBody.getWorldCenter();
			float dx = pos.x - v.x;
			float dy = pos.y - v.y;
			// now find and move other part
			for (String s : racerBodies.keys()) {
				Body b = racerBodies.get(s);
				Vector2 p = b.getPosition();
				float angle = b.getAngle();
				// Each body keeps its angle and only moves.
				b.setTransform(p.x + dx, p.y + dy, angle);
			}
		}

		// The screen is detached as the contact listener until the level is complete, and attached
		// again near the end of this method.
		world.setContactListener(null);

		// include the racer's bodies and joints
		if (racerBodies != null) for (String s : racerBodies.keys()) this.levelLoader.getBodies().put(s, racerBodies.get(s));
		// After the merge, the name lookups below and levelLoader's load or reload see the bike
		// parts alongside the level's own bodies and joints.
		if (racerJoints != null) for (String s : racerJoints.keys()) this.levelLoader.getJoints().put(s, racerJoints.get(s));

		// A restored level is reloaded into bodies that already exist. Otherwise the level map is
		// loaded fresh.
		if (restored) this.levelLoader.reload(world);
		else this.levelLoader.load(world, m);

		// Lights and particle effects come from whatever the level loader created.
		this.rayHandler = this.levelLoader.getRayHandler();
		this.effects = this.levelLoader.getEffects();

		// reduce lighting if needed
		if (rayHandler != null) {
			// On screens no larger than 400 pixels in both dimensions, light blur is turned off.
			if (Gdx.graphics.getWidth() <= 400 && Gdx.graphics.getHeight() <= 400) {
				rayHandler.setBlur(false);
			}
		}
		// extract bodyName and joint from arrays-----------------------------------------------------
		engineJoint = null;
		// The handles are cleared first, so a name that does not appear in the map leaves its
		// field null instead of pointing at a destroyed body.
		bikeBody = frameBody = wheelBody = null;
		wheelJoints.clear();

		// Names are matched without regard to case. The group indexes of "than" and "wheel"
		// identify those parts in the contact callbacks.
		for (String s : this.levelLoader.getBodies().keys()) {
			if ("than".equalsIgnoreCase(s)) {
				this.bikeBody = this.levelLoader.getBodies().get(s);
				// Only the first fixture's group index is read, so all fixtures of the body are
				// expected to share it.
				bikeGroup = bikeBody.getFixtureList().get(0).getFilterData().groupIndex;
			}
			if ("wheel".equalsIgnoreCase(s)) {
				this.wheelBody = this.levelLoader.getBodies().get(s);
				if (this.wheelBody.getFixtureList().size > 0) {
					wheelGroup = this.wheelBody.getFixtureList().get(0).getFilterData().groupIndex;
				}
			}
			if ("ground".equalsIgnoreCase(s)) this.groundBody = this.levelLoader.getBodies().get(s);
			if ("dau".equalsIgnoreCase(s)) this.riderBody = this.levelLoader.getBodies().get(s);

			if ("thanxe".equalsIgnoreCase(s)) {
				this.frameBody = this.levelLoader.getBodies().get(s);
				// Recorded before any physics step, so the practice lean angle starts at 0 for
				// this level.
				if (frameBody != null) this.frameStartAngle = this.frameBody.getAngle();
			}
		}
		for (String s : this.levelLoader.getJoints().keys()) {
			if ("joint_main".equalsIgnoreCase(s)) {
				// The engine starts enabled with a modest torque of 30 and a speed of 1. update()
				// takes over once riding begins.
				this.engineJoint = (RevoluteJoint) this.levelLoader.getJoints().get(s);
				if (engineJoint != null) {
					engineJoint.enableMotor(true);
					engineJoint.setMaxMotorTorque(30f);
					engineJoint.setMotorSpeed(1);
				}
			}
			// Joints collected here are destroyed when the bike crashes.
			if ("joint_chantrai_wheel".equalsIgnoreCase(s) || "joint_chanphai_wheel".equalsIgnoreCase(s)) {
				this.wheelJoints.add(this.levelLoader.getJoints().get(s));
			}
			if ("joint_than_xe".equalsIgnoreCase(s) || "joint_than_xe".equalsIgnoreCase(s)) {
				this.wheelJoints.add(this.levelLoader.getJoints().get(s));
			}
		}
		// config back-----------------------------------------------------

		// lock bike and wheel rotation until the engine starts
		if (bikeBody != null && wheelBody != null) {
			Vector2 bikePos = bikeBody.getLocalCenter();

			float edge1 = BodyHelper.leftEdge(wheelBody);
			float edge2 = BodyHelper.rightEdge(wheelBody);
			float maxOffset = Math.max(Math.abs(bikePos.x-edge1), Math.abs(bikePos.x-edge2));
			bikeBody.setAngularDamping(1f);

			float gravity = Math.abs(world.getGravity().y * bikeBody.getMass());

			// Both bodies stay locked until startEngine unlocks them on the first throttle. Menu
			// runs unlock the wheel at the end of this method.
			bikeBody.setFixedRotation(true);
			wheelBody.setFixedRotation(true);
		}



		// set wheel position
		wheelPos.set(wheelBody.getWorldCenter());

		// update check point
		if (checkPointPos == null) checkPointPos = new Vector2(wheelPos);

		// estimate the top speed from the wheel radius
		maxSpeed = Math.abs(wheelBody.getFixtureList().first().getShape().getRadius()*35);

		// set contact listener after level was created
		world.setContactListener(this);
		// maxSpeed above is the wheel radius times 35, so a 0.3 m wheel gives 10.5. It scales the
		// camera zoom and the practice lean thresholds. elapsedTime restarts with the level, and
		// particles are cleared with it.
		elapsedTime = 0;
		Particle.clearAll();

		// ================================================
		// Handle Sky Gradient Properties
		// ================================================

		MapProperties p = m.getProperties();

		// Named colors give the default tints. An explicit packed-color property overrides them.
		String top = PropertyUtils.getProperty(p, TiledMapAssetLoader.tags.colorNameTopKey, null);
		String bottom = PropertyUtils.getProperty(p, TiledMapAssetLoader.tags.colorNameBottomKey, null);

		Color c;
		c = PropertyUtils.parseNamedColor(top);
		Color bottomColor = PropertyUtils.parseNamedColor(bottom);
		// A tint is a color packed into float bits, and 0 means the tint is not set.
		float topTint = PropertyUtils.getProperty(p, TiledMapAssetLoader.tags.colorAtTopKey, c == null ? 0 : c.toFloatBits());
		float bottomTint = PropertyUtils.getProperty(p, TiledMapAssetLoader.tags.colorAtBottomKey, bottomColor == null ? 0 : bottomColor.toFloatBits());

		String oldTop = PropertyUtils.getProperty(p, TiledMapAssetLoader.tags.colorRGBAatTopKey, null);
		String oldBottom = PropertyUtils.getProperty(p, TiledMapAssetLoader.tags.colorRGBAatBottomKey, null);

		c = PropertyUtils.parseRgbaColor(oldTop);
		// The older RGBA-string properties apply only to a tint that is still unset.
		if (c != null && topTint == 0) topTint = c.toFloatBits();
		c = PropertyUtils.parseRgbaColor(oldBottom);
		if (c != null && bottomTint == 0) bottomTint = c.toFloatBits();

		if (topTint == 0 || bottomTint == 0) {
			// With only one tint set, both ends use it, which gives a flat sky. With neither set,
			// both stay 0, and the mesh is disposed below.
			if (topTint == 0) topTint = bottomTint;
			bottomTint = topTint;
		}

		if (topTint != 0 && bottomTint != 0) {
			// create shader to draw gradient
			if (shader == null) {
				// This flag is static, so it affects every ShaderProgram made later: unknown
				// attributes or uniforms no longer throw.
				ShaderProgram.pedantic = false;
				final String vertexShader = "attribute vec4 vertex_positions;\n" + //
                        "attribute vec4 quad_colors;\n" + //
                        "attribute float s;\n" + //

                        "varying vec4 v_color;\n" + //

                        "void main()\n" + //
                        "{\n" + //
                        "   v_color = s * quad_colors;\n" + //
                        "   gl_Position =  vertex_positions;\n" + //
                        "}\n";
				final String fragmentShader = "#ifdef GL_ES\n" + //
                        "precision lowp float;\n" + //
						"#define MED mediump\n" + //
						"#else\n" + //
						"#define MED \n" + //
						"#endif\n" + //


						"varying vec4 v_color;\n" + //

						"void main()\n" + //
						"{\n" + //
						"  gl_FragColor = v_color;\n" + //
						"}";
				// A failed compile is only logged. The shader is kept, and draw() still uses it.
				shader = new ShaderProgram(vertexShader, fragmentShader);
				if (!shader.isCompiled()) {
					Gdx.app.log("ERROR", shader.getLog());
				}
			}
			// The mesh needs 16 floats: 4 vertices with 4 floats each.
			if (meshVertices == null) meshVertices = new float[4 * 4];
			if (meshVertices.length < 4 * 4) meshVertices = new float[4 * 4];

			// two position components, a packed color and a scale per vertex
			if (backgroundMesh == null) {
				// Four vertices and no indices. draw() renders them as a triangle fan.
				backgroundMesh = new Mesh(VertexDataType.VertexArray, false, 4, 0,
                        new VertexAttribute(VertexAttributes.Usage.Position, 2, "vertex_positions"), //
                        new VertexAttribute(VertexAttributes.Usage.ColorPacked, 4, "quad_colors"), //
                        new VertexAttribute(VertexAttributes.Usage.Generic, 1, "s"));
			}

			// The alpha is the vertex attribute s, which the vertex shader multiplies into all
			// four color components. An alpha of 0.5 therefore halves the RGB values as well as
			// the alpha.
			float topAlpha = PropertyUtils.getProperty(p, TiledMapAssetLoader.tags.colorAlphaAtTopKey, 1f);
			float bottomAlpha = PropertyUtils.getProperty(p, TiledMapAssetLoader.tags.colorAlphaAtBottomKey, 1f);

			// create mesh
			meshVertices[0] = 1;
			// Positions are in clip space from -1 to 1, so the sky always fills the screen and
			// ignores the camera. The fan order is bottom-right, top-right, top-left, bottom-left.
			meshVertices[1] = -1;
			meshVertices[2] = bottomTint;
			meshVertices[3] = bottomAlpha;

			meshVertices[4] = 1;
			meshVertices[5] = 1;
			meshVertices[6] = topTint;
			meshVertices[7] = topAlpha;

			meshVertices[8] = -1;
			meshVertices[9] = 1;
			meshVertices[10] = topTint;
			meshVertices[11] = topAlpha;

			meshVertices[12] = -1;
			meshVertices[13] = -1;
			meshVertices[14] = bottomTint;
			meshVertices[15] = bottomAlpha;

			backgroundMesh.setVertices(meshVertices, 0, 16);
		}
		else if (backgroundMesh != null) {
			// A map without gradient colors drops the mesh, and draw() then skips the sky.
			backgroundMesh.dispose();
			backgroundMesh = null;
		}

		// =====================================================
		// Handle Segment Layout Properties
		// =====================================================

		this.segmentCount = PropertyUtils.getProperty(p, TiledMapAssetLoader.tags.loopMapKey, 0);
		// mapHalfWidth wraps the parallax offsets in draw(). For example, 4000 map pixels give
		// 0.01 × 4000 / 2 = 20 m.
		int w = PropertyUtils.getProperty(p, TiledMapAssetLoader.tags.region4Name, 0);
		this.mapWidthPixels = PropertyUtils.getProperty(p, TiledMapAssetLoader.tags.region2Name, 0) * w;
		// half the map width, used to wrap the parallax layers
		this.mapHalfWidth = unitScale * this.mapWidthPixels / 2;

		// Ground clones exist only when the map asks for a loop count and a ground body was found.
		if (this.segmentCount > 0 && groundBody != null) {
			this.segmentSpacing = BodyHelper.groundWidth(groundBody) * 1f;

			Vector2 pos2 = new Vector2(groundBody.getPosition());
			if (segmentSprites == null) segmentSprites = new Array<TileBody>();
			else segmentSprites.clear();

			// Creates segmentCount - 1 clones placed end to end after the original ground. With a
			// count of 4 and a spacing of 10 m they sit at +10, +20 and +30 m.
			for (int i = 1; i < segmentCount; i++) {
				this.segmentTemplate = TileBody.fromBody(groundBody);
				Body b = BodyHelper.cloneBody(groundBody);
				b.setTransform(pos2.x + segmentSpacing * i, pos2.y, groundBody.getAngle());
				TileBody s = new TileBody(segmentTemplate, b, i % 2 == 1);
				b.setUserData(s);
				TileBody.register(s);
				segmentSprites.add(s);
			}
			// Runs once, after all clones are registered.
			TileBody.resetAll(world);

			// load all trees
			if (treeSprites == null) treeSprites = new Array<TileBody>();
			else treeSprites.clear();
			// Collects trees from every registered tile body, including those from the level map.
			for (TileBody s : TileBody.getAll()) {
				if (s.getName() != null && s.getName().contains("tree")) {
					treeSprites.add(s);
				}
			}
		}


		// reset readyTimer
		readyTimer = -1;
		// Per-run values are reset here, after the bodies exist. wheelPos is set to an off-map
		// marker until update() first reads the wheel.
		newBest = false;
		wheelPos.set(-10, -10);
		// A time race resumes its clock from the time saved at the checkpoint.
		raceTime = gameStatic.currentTimeAtCheckPoint;
		progressPercent = 0;
		distance = 0;
		finishReached = false;
		started = false;
		finishHandled = false;

		// sampleTime starts at 0.5, above the 0.4 s window in update(), so the first frame
		// computes a smoothed velocity and zoom rate right away.
		smoothVx = 0f;
		sampleTime = 0.5f;
		sampleVx = 0f;
		sampleVy = 0f;
		smoothVy = 0f;
		// update() raises this to at least 1.02 on the next frame.
		cameraZoom = 0.5f;
		// The camera jumps to the bike. During the constructor's first build the camera does not
		// exist yet, so this step is skipped there.
		if (camera != null) camera.position.set(this.bikeBody.getWorldCenter(), 0);
		this.leanLatched = false;
		leanForward = false;
		leanBack = false;
		forwardNoticeArmed = true;
		backNoticeArmed = true;

		// In menu states the bike rides by itself: the wheel is unlocked and the motor turns at
		// -35/3, about -11.7 rad/s, the rightward direction.
		if (this.state == 0 || this.state == -1) {
			wheelBody.setFixedRotation(false);
			engineJoint.setMotorSpeed(-35 / 3f);
			engineJoint.enableMotor(true);
		}
		// The practice prompt spinner shows the wheel's own image.
		this.spinnerRegion = TileBody.fromBody(wheelBody).getRegion();
	}

	private float[] meshVertices;

	private boolean crashed;
	private boolean started;
	/**
	 * In metres along x from checkPointPos to the wheel. It drives the distance score, the
	 * practice percentage and the practice limits.
	 */
	float distance;

	// time handle
	private float lastStep, smoothVx, sampleTime, sampleVx, sampleVy, smoothVy, zoomRate, mapHalfWidth;
	/**
	 * Counts wheel contacts with solid fixtures: +1 in beginContact, -1 in endContact, and reset
	 * to 0 by restartLevel.
	 */
	private int contactCount;

	// check point result
	float raceTime, progressPercent;


	// mesh
	private Mesh backgroundMesh;

	/**
	 * All setup happens in the constructor, so show has nothing to do.
	 */
	@Override
	public final void show () {

	}

	/**
	 * Only the stored size and pixelScale change here. update() rebuilds the camera viewport from
	 * them every frame.
	 */
	@Override
	public final void resize (int width, int height) {
		screenWidth = width;
		screenHeight = height;
		pixelScale = width / 1280f;

		if (menuController != null) menuController.resize(width, height);
	}

	/**
	 * Progress is saved on every pause, in the reverse order of the constructor's read. Any
	 * failure is swallowed, so the previous file stays as it was.
	 */
	@Override
	public final void pause () {
		paused = true;
		// A pause ends any touch that the ad logic was tracking.
		touching = false;

		try {
			// try write data into file directly
			String js = json.prettyPrint(gameStatic);
			String newContent = Base64.encode(js);
			byte[] content = newContent.getBytes();
			byte[] copy = content.clone();
			Base64.xorCrypt(content, copy, (Base64.key+"random2328181fsj").getBytes());
			Gdx.files.local("data/dtstat").writeBytes(copy, false);
		} catch (Exception e) {
		}
		if (music != null) music.pause();
	}
	/**
	 * Only an interrupted, non-practice run that has started gets a 6-second READY countdown.
	 * draw() shows it as (int) readyTimer, so the player sees 5 down to 0.
	 */
	@Override
	public final void resume () {
		paused = false;
		if (this.state == 1 && started && !crashed && !finishReached && !this.practiceActive) readyTimer = 6;
		else readyTimer = -1;
		// Music resumes in every state except the splash, provided sound is on.
		if (this.state != -1 && gameStatic.soundOn && music != null) music.play();
	}

	@Override
	public final void hide () {
	}

	/**
	 * Stops all sounds, then disposes the world, the loaders, the assets, the current map and
	 * renderer, the sky mesh and shader, the static caches and the batch.
	 */
	@Override
	public final void dispose () {
		for (String key : soundCache.keys()) soundCache.get(key).stop();
		if (this.music != null) this.music.stop();
		soundCache.clear();
		// dispose world
		if (world != null) world.dispose();
		if (debugRenderer != null) debugRenderer.dispose();

		if (this.levelLoader != null) {
			levelLoader.dispose();
			levelLoader = null;
		}
		if (this.racerLoader != null) {
			racerLoader.dispose();
			racerLoader = null;
		}


		GameAssets.getInstance().dispose();
		if (mapRenderer != null) {
			mapRenderer.getMap().dispose();
			mapRenderer.dispose();
		}
		if (backgroundMesh != null) {
			backgroundMesh.dispose();
			backgroundMesh = null;
		}
		if (shader != null) {
			shader.dispose();
			shader = null;
		}
		TiledMapAssetLoader.clearCache();
		BodyHelper.cache.clear();
		TileBody.disposeAll();
		if (spriteBatch != null) {
			spriteBatch.dispose();
			spriteBatch = null;
		}
	}

	/**
	 * Does nothing while paused. The splash moves to the menu as soon as the menu controller is
	 * ready. Otherwise the music fades, and then either the READY countdown runs or a full tick
	 * runs: physics substeps with controls read inside each one, then checkpoints, camera,
	 * culling, recycling, crash handling and the fade.
	 */
	@Override
	public final void update (float delta) {
		if (!paused) {

			// Leaving the splash keeps the level that was built at launch, because setState(0)
			// rebuilds only when coming from another state.
			if (this.state == -1 && menuController.isReady()) {
				setState(0);
				return;
			}

			// FOR MENU ANIMATIONS
			if (gameStatic.soundOn && music != null && currentVolume != targetVolume) {
				// At 0.25 per second and 60 fps each frame moves about 0.004. Going from 1 to 0.4
				// takes 2.4 s, and on arrival the exact target is pushed to the player.
				final float step = volumeFadeSpeed * delta;
				if (currentVolume > targetVolume) {
					currentVolume -= step;
					if (currentVolume < targetVolume) {
						currentVolume = targetVolume;
						music.setVolume(currentVolume);
					}
				} else {
					currentVolume += step;
					if (currentVolume > targetVolume) {
						currentVolume = targetVolume;
						music.setVolume(currentVolume);
					}
				}
				updateVolume();
			}

			if (readyTimer > 0f) {
				// A frame of one second or longer does not count toward the countdown, so a long
				// stall after resume cannot skip it.
				if (delta < 1) readyTimer -= delta;
			} else {


				AnimatedTile.update();

				// scale the frame time while the tile bodies slow time down
				float deltaSum = TileBody.sparkActive ? delta / TileBody.slowFactor : delta;
				// Each tick simulates at least 1/600 s.
				if (deltaSum < 1.0f / 600) deltaSum = 1.0f / 600;

				stepped = false;
				// update physics ----------------------------------------------------
				float actualTime = 0f;
				// The frame is split into steps of at most 1/60 s, and a remainder under 1/300 s
				// is added to the last step. For 0.04 s this gives two steps of 0.0167 s and one
				// of 0.0067 s. Four steps cover at most 0.067 s, and any time beyond that is
				// dropped.
				for (int steps = 0; deltaSum > 0 && steps < 4; steps++) {
					float stepTime = Math.min(deltaSum, 1.0f / 60);
					deltaSum -= stepTime;
					if (deltaSum < 1.0f / 300) {
						stepTime += deltaSum;
						deltaSum = 0;
					}

					// The label lets practice skip the motor code with break control while the
					// bike waits for a touch.
					control:
					if (this.state == 1 && this.bikeBody != null && !fadingIn) {
						// After a crash, the motor is released so the wheels roll freely.
						if (crashed) {
							// disable motor so wheels can roll
							if (engineJoint != null && engineJoint.isMotorEnabled()) engineJoint.enableMotor(false);
						}
						else {
							// set control
							motorDriven = false;
							// Inputs are re-read in every substep, so a release takes effect
							// inside the same frame.
							touchRight = touchLeft = false;

							// check multi touch
							if (Gdx.input.isTouched()) {
								// support up to 3 fingers touches
								int max = 3;
								// Only the outer thirds of the screen steer. On a 1280-wide
								// screen, x at or above 853.3 is right and x below 426.7 is left.
								// A touch in the middle third does nothing.
								for (int pointer = 0; pointer < max; pointer++) {
									if (Gdx.input.isTouched(pointer)) {
										if (Gdx.input.getX(pointer) >= 2*screenWidth / 3f) touchRight = true;
										if (Gdx.input.getX(pointer) < screenWidth / 3f) touchLeft = true;
									}
								}
							}
							// The arrow keys combine with touches, so holding both arrows brakes
							// just like two thumbs.
							if (Gdx.input.isKeyPressed(Keys.RIGHT)) touchRight = true;
							if (Gdx.input.isKeyPressed(Keys.LEFT)) touchLeft = true;

							// in practice, wait until the rider leans too far and ask for the matching touch
							if (!practiceActive) leanLatched = false;
							else if (!leanLatched && started && this.frameBody != null) {
								// The angle is 90 plus the frame's rotation in degrees since the
								// build, so an unchanged frame reads 90. vx is the rider's speed
								// as a fraction of maxSpeed, multiplied by 1.8 and clamped to ±1.
								float angle = 90 + MathUtils.radiansToDegrees * (frameBody.getAngle()-frameStartAngle);
								float vx = this.riderBody.getLinearVelocity().x;
								leanForward = false; leanBack = false;
								vx = MathUtils.clamp(vx / maxSpeed * 1.8f, -1, 1);

								// Moving left (negative vx) multiplies the forward threshold shift
								// by 4. At vx 0.5 the forward threshold is 135 degrees; at vx
								// -0.25 it drops to 90. The back threshold is 50 + 40·vx, for
								// example 70 at vx 0.5.
								float lean = (vx < 0 ? 4 : 1);
								if (angle >= 120 + 30 * vx * lean) {
									leanForward = true;
									leanBack = false;
								}
								else if (angle < 90 - 40 + 40 * vx) {
									leanForward = false;
									leanBack = true;
								}
								else leanForward = leanBack = false;

								if (!leanForward && !leanBack) leanLatched = false;
								else {
									// Once the wheel is practiceMinDistance from the start, the
									// latch releases at once, so the ride no longer pauses.
									leanLatched = true;
									// release latch when complete PRACTICE
									if (distance >= practiceMinDistance) leanLatched = false;
									// notice sound
									if (leanBack) {
										// The notice sound plays only when the prompt switches
										// sides. Both flags start armed, so the first prompt on
										// either side plays, and a repeated back prompt stays
										// silent.
										if (forwardNoticeArmed) playSound("notice", 1, null, 10);
										backNoticeArmed = true;
										forwardNoticeArmed = false;
									}
									else if (leanForward) {
										if (backNoticeArmed) playSound("notice", 1, null, 10);
										backNoticeArmed = false;
										forwardNoticeArmed = true;
									}
								}
								// check if challenge completed in practice
								if (distance >= practiceGoal) {
									// complete challenge
									gameStatic.practiceCompleted = true;
									// Reaching the goal completes practice and shows the
									// practice-complete menu.
									this.practiceGoalReached = true;
									this.setState(5);
								}
							}

							// release when the requested side is touched
							if (this.practiceActive) {
								// The latch clears only when the touches match exactly. A forward
								// lean needs left without right, and a back lean needs right
								// without left.
								if (leanLatched && touchLeft == leanForward && touchRight == leanBack) leanLatched = false;
								if (leanLatched) break control;
							}


							// handle wheel drive
							if (engineJoint != null) {
								// The speeds are in rad/s. current is the spin of the joint's
								// second body.
								float motorSpeed = engineJoint.getMotorSpeed(); // rad/s
								float current = engineJoint.getBodyB().getAngularVelocity(); // rad/s

								// gradual cross-0
								float transitionSpeed = 32f;
								float maxMotorSpeed = 35f;

								// The magnitude ramps by 32·stepTime/1.5, about 0.36 per 1/60 s
								// step, and stays between 3 and 35. Ramping from 3 to 35 takes
								// about 90 steps, or 1.5 s at 60 fps.
								float transition = (transitionSpeed * stepTime) / 1.5f;
								float ms = Math.abs(motorSpeed) + transition;
								ms = MathUtils.clamp(ms, 3f, maxMotorSpeed);

								// both sides touched: hold the wheel
								if (touchRight && touchLeft) {
									// Both sides pressed together hold the wheel at zero speed,
									// which acts as a brake.
									engineJoint.setMotorSpeed(0f);
									engineJoint.enableMotor(true);
									motorDriven = true;
								}
								else if (touchRight) {
									// Reversing direction restarts from speed 3 instead of
									// carrying over the old magnitude.
									if (motorSpeed > 0) ms = 3f;
									// must return negative for right
									motorDriven = true;
									engineJoint.setMotorSpeed(-ms);
									engineJoint.enableMotor(true);
									startEngine();
								}
								else if (touchLeft) {
									if (motorSpeed < 0) ms = 3f;
									motorDriven = true;
									engineJoint.setMotorSpeed(ms);
									engineJoint.enableMotor(true);
									startEngine();
								}

								// if no direction was pressed, cut engine
								if (!motorDriven) {
									// With no input, the motor is disabled and its speed is set to
									// the wheel's current spin. The next throttle then ramps from
									// that spin.
									engineJoint.setMotorSpeed(current);
									engineJoint.enableMotor(false);
								}
							}
						}

					}
					// postSolve passes this step length to the break listener.
					lastStep = stepTime;
					elapsedTime += stepTime;
					// physics pauses while practice waits for a touch
					if (!this.practiceActive || !this.leanLatched) {
						// one step of physics
						world.step(stepTime, 8, 3);
						TileBody.updateAll(stepTime);
						stepped = true;
						// remove what broke during the step
						BreakableContactListener listener = this.breakListener;
						// Box2D locks the world during contact callbacks, so the pieces that broke
						// are destroyed here, after the step has finished.
						for (Fixture fixture : listener.fixtures) {
							fixture.getBody().destroyFixture(fixture);
						}
						listener.fixtures.clear();

						for (Body body : listener.bodies) {
							body.getWorld().destroyBody(body);
						}
						listener.bodies.clear();

						for (Joint joint : listener.brokenJoints) {
							joint.getBodyA().getWorld().destroyJoint(joint);
						}
						listener.brokenJoints.clear();
					}
					actualTime += stepTime;
				}

				// update checkpoint result------------------------------------------------------------------------------------------------
				if (started && !crashed && !finishReached) raceTime += actualTime;
				// With no step, as during the practice pause, real time drives the menus and
				// particles. A normal frame also uses delta. Only slow motion under half speed
				// keeps the reduced time: with a slowFactor of 4 and delta 1/60, 1/240 is kept.
				// raceTime has already received the simulated time.
				if (!stepped) actualTime = delta;
				if (actualTime > delta / 2f) actualTime = delta;

				if (menuController != null) menuController.update(actualTime);
				if (touching) updateTouchState();
				Particle.updateAll(actualTime);


				// update light---------------------------------------------------------------------------------
				if (rayHandler != null) rayHandler.update();

				// update wheel pos---------------------------------------------------------------------------------
				if (!crashed) {
					// While crashed, wheelPos is parked at the off-map marker, so the HUD and the
					// distance stop updating.
					if (this.wheelBody != null) this.wheelPos.set(wheelBody.getWorldCenter());
					// get new check point
					this.distance = this.wheelPos.x - this.checkPointPos.x;
					// handle check point
					if (gameStatic.isTimeMode && this.state == 1 && this.started) {
						// check if reach a new checkpoint
						for (int c = 0; c < this.checkPoints.size; c++) if (c > gameStatic.lastCheckPoint) {
							// Checkpoints after the saved one that the wheel has passed are
							// visited in order. Passing finishX ends the race; otherwise the saved
							// checkpoint advances, along with the current raceTime.
							Vector2 v2 = this.checkPoints.get(c);

							if (this.wheelPos.x >= v2.x) {
								// raceComplete handling
								if (this.wheelPos.x >= this.finishX) {
									// recordResult runs before setState(4) because it only records
									// while the state is still 1.
									this.finishReached = true;
									recordResult();
									setState(4);
								} else {
									gameStatic.updateNewCheckPoint(c, this.raceTime);
								}
							}
						}
					}
				}
				else this.wheelPos.set(-10, -10);

				// UPDATE CAMERA------------------------------------------------------------------------------------------------
				// create fixed camera size
				viewSize.x = unitScale * screenWidth;
				// The view size in metres at zoom 1, before pixelScale and zoom are applied.
				viewSize.y = unitScale * screenHeight;
				float viewportWidth = viewSize.x / pixelScale / cameraZoom;
				float viewportHeight = viewSize.y / pixelScale / cameraZoom;
				camera.viewportWidth = viewportWidth;
				camera.viewportHeight = viewportHeight;

				// set camera position over the bike but keep current position as far as the bike body was still alive
				if (this.bikeBody != null) {
					// bikePos keeps its last value if bikeBody is null, so the camera holds still.
					this.bikePos.set(bikeBody.getWorldCenter());
					this.bodyVelocity.set(bikeBody.getLinearVelocity());
				}

				// game over if x less than -1 or y under -5
				if ((bikePos.y < -5 || bikePos.x < -1) && !fadingIn) {
					crashed = true;
				}
				// camera follow the bike, more speed more zoom
				sampleTime += actualTime;
				// Velocity is integrated over a window, so the camera follows the average motion
				// instead of every bounce.
				sampleVx += bodyVelocity.x * actualTime;
				sampleVy += bodyVelocity.y * actualTime;

				// Every 0.4 s, the window's average velocity becomes smoothVx, and a quarter of
				// the vertical average becomes smoothVy.
				if (sampleTime > 0.4f) {
					smoothVx = sampleVx / sampleTime;
					smoothVy = sampleVy / sampleTime / 4;

					// Speed is mapped into the range 0.7 to 1, so the target zoom 1.9 - ratio runs
					// from 1.2 at rest to 0.9 at full speed. For example, at rest with a zoom of
					// 1.1, zoomRate becomes 0.1 per second.
					float ratio = (float) (Math.hypot(smoothVx, smoothVy) / this.maxSpeed);
					ratio = ratio * 0.3f + 0.7f;
					if (ratio >= 1) ratio = 1;

					float nextZoom = 1.9000001f - ratio - cameraZoom;
					// A rate whose sign reverses drops to zero for one window instead of swinging
					// straight back. Rates below 0.01 are also zeroed.
					if (zoomRate * nextZoom < 0) zoomRate = 0;
					else {
						zoomRate = nextZoom;
						if (zoomRate > 0 && zoomRate < 0.01f) zoomRate = 0;
						if (zoomRate < 0 && zoomRate > -0.01f) zoomRate = 0;
					}
					sampleTime = 0;
					sampleVx = 0;
					sampleVy = 0;
				}
				// avoid camera drifting
				if (Math.abs(bodyVelocity.x) <= 0.05f) smoothVx = 0;
				// Near-zero speed stops the camera pan completely.
				if (Math.abs(bodyVelocity.y) <= 0.05f) smoothVy = 0;
				if (crashed) {

					// A crash zooms in by 0.25 per second up to 1.8. The upper limit of 1.2 below
					// does not apply while crashed.
					if (cameraZoom < 1.8000001f) cameraZoom += actualTime / 4;
					if (cameraZoom > 1.8000001f) cameraZoom = 1.8000001f;
				}
				else {
					cameraZoom = cameraZoom + zoomRate * actualTime;
				}
				// Combined with the cap below, zoom stays between 1.02 and 1.2 during a ride. The
				// 0.9 full-speed target is therefore clamped to 1.02.
				if (cameraZoom < 1.0200001f) cameraZoom = 1.0200001f;
				// cap max zoom unless crashed
				if (cameraZoom > 1.2f && !crashed) cameraZoom = 1.2f;

				// The camera pans with the smoothed velocity and is then clamped to a window
				// around the bike.
				camera.position.x = camera.position.x + smoothVx * actualTime;
				camera.position.y = camera.position.y + smoothVy * actualTime;

				viewportWidth = unitScale * screenWidth / pixelScale / cameraZoom;
				viewportHeight = unitScale * screenHeight / pixelScale / cameraZoom;
				// reset viewport
				camera.viewportWidth = viewportWidth;
				camera.viewportHeight = viewportHeight;

				// In play, the clamps keep the bike between 25% and 45% of the view width from the
				// left edge. In menu states both are 15%, which pins it there.
				float xOff = 0.15f;
				if (this.state != 0 && this.state != -1) xOff = 0.45f;

				float camMinX = bikePos.x - xOff * camera.viewportWidth + camera.viewportWidth / 2;
				xOff = 0.15f;
				if (this.state != 0 && this.state != -1) xOff = 0.25f;

				float camMaxX = bikePos.x + (1 - xOff) * camera.viewportWidth - camera.viewportWidth / 2;
				// Vertically, the bike stays between 30% and 40% of the view height from the
				// bottom.
				float camMinY = bikePos.y - 0.40f * camera.viewportHeight + camera.viewportHeight / 2;
				float camMaxY = bikePos.y - 0.30f * camera.viewportHeight + camera.viewportHeight / 2;

				// for practice camera always follow the bike
				if (this.practiceActive) camera.position.x = bikePos.x-camera.viewportWidth/2;
				// In practice, the centre is first set to the bike minus half the view width. The
				// minimum clamp below then moves it up, so the bike sits exactly at 45%.
				if (camera.position.x < camMinX) camera.position.x = camMinX;
				if (camera.position.x > camMaxX) camera.position.x = camMaxX;
				if (camera.position.y < camMinY) camera.position.y = camMinY;
				if (camera.position.y > camMaxY) camera.position.y = camMaxY;

				// The view never shows negative world coordinates.
				if (camera.position.y < viewportHeight / 2) camera.position.y = viewportHeight / 2;
				if (camera.position.x < viewportWidth / 2) camera.position.x = viewportWidth / 2;
				camera.update();

				// restrict body camera position
				float l = camera.position.x - camera.viewportWidth * 0.8f;
				// Bodies are recycled once they are 0.8 view widths from the camera centre, which
				// keeps the jump out of sight.
				float r = camera.position.x + camera.viewportWidth * 0.8f;

				// update culling----------------------------------------------------------------------------------------------------------------------------------------
				renderedCount += TileBody.updateVisibility(
						camera.position.x - camera.viewportWidth * 0.8f,
						camera.position.y - camera.viewportHeight * 4f,
						camera.position.x + camera.viewportWidth * 0.8f,
						camera.position.y + camera.viewportHeight * 4f,
						camera.position.x - camera.viewportWidth * 0.6f,
						camera.position.y - camera.viewportHeight * 0.6f,
						camera.position.x + camera.viewportWidth * 0.6f,
						camera.position.y + camera.viewportHeight * 0.6f,
						actualTime
				);


				// update ground segments
				if (segmentCount > 0) {
					// Only the side the camera moves away from is recycled. A clone moves by
					// spacing × (segmentCount - 1), past the last clone. With clones at +10, +20
					// and +30, the one at +10 jumps to +40.
					for (TileBody s : segmentSprites) {
						if (s != null) {
							this.spawnDir.set(s.getWorldPos());
							if (smoothVx > 0) {
								// The clone must be entirely behind the left bound, including its
								// radius.
								if (spawnDir.x + s.radius < l) {
									Vector2 v2 = s.getBody().getPosition();
									s.getBody().setTransform(v2.x + segmentSpacing * (segmentCount - 1), v2.y, s.getBody().getAngle());
									s.syncWithBody();
								}
							}
							else if (smoothVx < 0) {
								if (spawnDir.x - s.radius > r) {
									Vector2 v2 = s.getBody().getPosition();
									s.getBody().setTransform(v2.x - segmentSpacing * (segmentCount - 1), v2.y, s.getBody().getAngle());
									s.syncWithBody();
								}
							}
						}
					}



					// update bushes and trees
					for(TileBody s : treeSprites) {
						// Trees are flipped at random and moved just past the far bound, so the
						// scenery varies as it repeats.
						if (s != null) {
							this.spawnDir.set(s.getWorldPos());
							// move the tree just past the other side of the view with a random flip
							if (smoothVx > 0) {
								if (spawnDir.x + s.radius < l) {
									s.setFlipX(MathUtils.randomBoolean());
									s.setPosition(spawnDir.x + segmentSpacing * (segmentCount - 1), spawnDir.y, s.getAngle());
									Vector2 moved = s.getWorldPos();
									// Only the y of the shifted position is kept. The new x lies
									// between r + radius and r + 2·radius.
									s.setPosition(s.radius + r + MathUtils.random(s.radius), moved.y, s.getAngle());
								}
							}
							else if (smoothVx < 0) {
								if (spawnDir.x - s.radius > r) {
									s.setFlipX(MathUtils.randomBoolean());
									s.setPosition(spawnDir.x - segmentSpacing * (segmentCount - 1), spawnDir.y, s.getAngle());
									Vector2 moved = s.getWorldPos();
									s.setPosition(l - s.radius - MathUtils.random(s.radius), moved.y, s.getAngle());
								}
							}
						}
					}
				}

				// handle crash------------------------------------------------------------------------------------------------------------------------------------
				if (crashed) {
					// A crash in the menu demo ride rebuilds the level at once.
					if (this.state == 0 || this.state == -1) {
						restartLevel();
						return;
					}
					// show the game over menu once
					if (!finishReached && this.state == 1 && !finishHandled) {
						// A crash in a time race records nothing. A distance run records the
						// distance reached before the game-over menu.
						finishHandled = true;
						if (gameStatic.isTimeMode) setState(2);
						else {
							recordResult();
							setState(3);
						}
					}
					// Destroying these joints lets the bike fall apart after the crash.
					for (Joint joint : wheelJoints) {
						if (joint != null) world.destroyJoint(joint);
					}
					wheelJoints.clear();
				}

				if (effects != null) {
					for (ParticleEffect p : effects) p.updateIfRunning(actualTime);
				}

				// handle fadeInOut
				if (fadingIn) {
					// The fade covers 0.2 s down to black, the rebuild at zero, then 0.2 s back
					// up. fadeTimer uses real delta, so slow motion does not stretch it.
					if (fadeTimer < 0 && !fadeOutStarted) {
						restartLevel();
						fadeOutStarted = true;
					} // re init new map

					if (fadeTimer <= -0.2f) fadingIn = false;
					fadeTimer -= delta;
				}
			} // EO Ready timer
		} // if paused

	}


	/**
	 * The else belongs to the inner mode test, so both branches need state 1 with practice off.
	 * Outside a ride or during practice nothing is recorded.
	 */
	private void recordResult() {
		if (this.state == 1 && !this.practiceActive) if (gameStatic.isTimeMode) {
			if (platform != null) platform.submitScore(true, raceTime);

			// A lower time, or the first time ever recorded (when the best is 0 or less), becomes
			// the new best. Finishing a race resets the saved checkpoint.
			if (raceTime < gameStatic.lastBestTime || gameStatic.lastBestTime <= 0) {
				gameStatic.lastBestTime = raceTime;
				newBest = true;
			} else {
				newBest = false;
			}

			gameStatic.resetCheckPoint();
			this.progressPercent = 0;
		} else {

			// Every distance is submitted to the platform, but only a longer distance than the
			// best is stored locally.
			if (platform != null) platform.submitScore(false, distance);

			if (distance > gameStatic.lastBestDistance) {
				gameStatic.lastBestDistance = (distance);
				newBest = true;
			} else newBest = false;
		}
	}


	/**
	 * Rebuilds the current level with the bike back at its start.
	 */
	void restartLevel() {
		TileBody.clearAll();
		mouseJoint = null;
		crashed = false;

		// reuse the level bodies when possible, otherwise clear the world and load again
		boolean restored = levelLoader.restore(world);
		// If the loader cannot restore its bodies, the world is cleared and the level is loaded
		// fresh with the same unit scale.
		if (!restored) {
			clearWorld(world);
			levelLoader.reset();
			levelLoader.setUnitScale(unitScale);
		}
		loadRacer(racerMap);

		ObjectMap<String, Body> racerBodies = racerLoader.getBodies();
		ObjectMap<String, Joint> racerJoints = racerLoader.getJoints();
		buildLevel(racerBodies, racerJoints, levelMap, restored);
		contactCount = 0;
	}


	/**
	 * Runs on every throttle, but the statistics and the unlocking happen only the first time in a
	 * run, while started is false.
	 */
	private void startEngine () {
		if (!started) {
			// name in current statistics
			this.bikeBody.setFixedRotation(false);
			this.wheelBody.setFixedRotation(false);

			if (gameStatic.isTimeMode) gameStatic.gamePlayedTimeMode++;
			else gameStatic.gamePlayedDistanceMode++;
			gameStatic.gamePlayedTotal++;

			if (this.platform != null) {
				this.platform.hideAds();
				this.touching = false;
			}
		}
		// During practice menuActive keeps its value; in a normal run it is cleared.
		started = true;
		if (!this.practiceActive) this.menuActive = false;
	}

	private Box2DDebugRenderer debugRenderer;


	// support switch world
	private MouseJoint mouseJoint;
	/**
	 * Set up for the current ground body by loadMap. touchUp and touchDragged act only on a mouse
	 * joint that exists.
	 */
	private MouseJointDef mouseJointDef;

	PolygonSpriteBatch spriteBatch;
	// camera control
	private float screenWidth;
	/**
	 * Set by resize. The HUD, the touch thirds and the camera size are all measured from these
	 * values.
	 */
	private float screenHeight;


	// draw the world
	@Override
	public final void draw (float delta) {
		// clear refresh screen
		Gdx.gl.glClearColor(0, 0, 0, 1);
		// Draws in this order: sky mesh, four parallax layers and terrain through the map
		// renderer, particles, tile bodies, lights, map effects, and then, in screen space, the
		// HUD, the fade overlay and the menu.
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);


		// draw gradient sky FIRST
		if (backgroundMesh != null) {
			// The sky is blended using its vertex alpha and drawn with its own shader, outside any
			// batch.
			Gdx.gl.glDepthMask(false);
			Gdx.gl.glEnable(GL20.GL_BLEND);
			Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);

			shader.begin();
			backgroundMesh.render(shader, GL20.GL_TRIANGLE_FAN);
			shader.end();
		}

		// A copy of the batch color, used to restore the color after tinted draws.
		Color c = batch.getColor().cpy();
		float left = camera.position.x - camera.viewportWidth / 2;
		float bottom = camera.position.y - camera.viewportHeight / 2;

		// Draw Sky Layer------------------------------------------------------------
		float layerScale = pixelScale * cameraZoom * 0.8f;
		// The layers scroll at 1/80, 1/8, 1/4 and 1/2 of the camera's x, and the terrain scrolls
		// at full speed. With the view's left edge at 40 m the offsets are 0.5, 5, 10 and 20 m,
		// and each is wrapped by mapHalfWidth so the layer repeats.
		float offsetX = left / 80 % this.mapHalfWidth;
		// The projection starts in screen pixels and is then scaled. The 0.8 factor draws
		// background layers at 80% of the terrain's scale.
		mapRenderer.getBatch().getProjectionMatrix().setToOrtho2D(offsetX * layerScale, 0 * layerScale, viewSize.x, viewSize.y);
		mapRenderer.getBatch().getProjectionMatrix().scale(layerScale, layerScale, 1);
		mapRenderer.getViewBounds().set(offsetX, 0, viewSize.x / layerScale, viewSize.y / layerScale);
		mapRenderer.render(layer0);

		// Draw Far Layer------------------------------------------------------------
		float offsetY = bottom / 16;
		// The far, middle and hill layers all rise at 1/16 of the camera's vertical movement. The
		// sky stays fixed at 0.
		offsetX = left / 8 % this.mapHalfWidth;
		mapRenderer.getBatch().getProjectionMatrix().setToOrtho2D(offsetX * layerScale, offsetY * layerScale, viewSize.x, viewSize.y);
		mapRenderer.getBatch().getProjectionMatrix().scale(layerScale, layerScale, 1);
		mapRenderer.getViewBounds().set(offsetX, offsetY, viewSize.x / layerScale, viewSize.y / layerScale);
		mapRenderer.render(layer1);

		// Draw Middle Layer------------------------------------------------------------
		offsetX = left / 4 % this.mapHalfWidth;
		mapRenderer.getBatch().getProjectionMatrix().setToOrtho2D(offsetX * layerScale, offsetY * layerScale, viewSize.x, viewSize.y);
		mapRenderer.getBatch().getProjectionMatrix().scale(layerScale, layerScale, 1);
		mapRenderer.getViewBounds().set(offsetX, offsetY, viewSize.x / layerScale, viewSize.y / layerScale);
		mapRenderer.render(layer2);

		// Draw Hills------------------------------------------------------------
		offsetX = left / 2 % this.mapHalfWidth;
		mapRenderer.getBatch().getProjectionMatrix().setToOrtho2D(offsetX * layerScale, offsetY * layerScale, viewSize.x, viewSize.y);
		mapRenderer.getBatch().getProjectionMatrix().scale(layerScale, layerScale, 1);
		mapRenderer.getViewBounds().set(offsetX, offsetY, viewSize.x / layerScale, viewSize.y / layerScale);
		mapRenderer.render(layer3);

		// Draw Terrain Layer-----------------------------------------------------
		float terrainScale = pixelScale * cameraZoom;
		// The terrain uses the camera's own edges and full scale, so it lines up with the physics
		// bodies.
		mapRenderer.getBatch().getProjectionMatrix().setToOrtho2D(left * terrainScale, bottom * terrainScale, viewSize.x, viewSize.y);
		mapRenderer.getBatch().getProjectionMatrix().scale(terrainScale, terrainScale, 1);
		mapRenderer.getViewBounds().set(left, bottom, viewSize.x / terrainScale, viewSize.y / terrainScale);
		mapRenderer.render(layer4);




		// Particles are drawn in world coordinates through the camera.
		batch.setProjectionMatrix(camera.combined);
		batch.begin();
		Particle.drawAll(batch);
		batch.end();


		// Tile bodies use their own begin and end calls, so the batch is closed before this call.
		TileBody.drawAll(batch, camera.combined, elapsedTime);

		if (rayHandler != null) {
			rayHandler.setCombinedMatrix(camera);
			rayHandler.render();
		}

		if (effects != null) {
			// render map effects near the camera
			batch.setProjectionMatrix(camera.combined);
			batch.begin();

			// Effects more than one view width or height from the camera centre are skipped.
			for (ParticleEffect p : effects) if (!p.isFree()) {
				if (!(p.getX() < camera.position.x-camera.viewportWidth) && !(p.getX() > camera.position.x+camera.viewportWidth)
						&& !(p.getY() < camera.position.y - camera.viewportHeight) && !(p.getY() > camera.position.y + camera.viewportHeight)) {
					p.drawIfRunning(batch);
				}
			}
			batch.end();
		}


		// From here on the batch draws in screen pixels.
		batch.getProjectionMatrix().setToOrtho2D(0, 0, screenWidth, screenHeight);

		// draw the in-game overlay
		if (state == 1) {
			font.setColor(Color.WHITE);

			batch.begin();
			if (gameStatic.isTimeMode) {
				// A bar 30 pixels high (scaled by pixelScale) at the bottom of the screen, drawn
				// at 40% alpha.
				final float barHeight = 30 * pixelScale;
				batch.setColor(c.r, c.g, c.b, 0.4f);
				batch.draw(timeBarRegion, 0, 0, screenWidth, barHeight);
				batch.setColor(c);
				// draw checkPoints white.png
				for (int i = 1; i < this.checkPoints.size; i++) {
					// A tick for each checkpoint except the start, placed at its share of finishX
					// across the screen width.
					float x = checkPoints.get(i).x / this.finishX * screenWidth;
					batch.draw(checkPointRegion, x, 0, barHeight / 16, barHeight);
				}

				if (!crashed) {
					// Progress stops at 99% until the finish actually ends the race, and it is
					// stored in the save.
					progressPercent = wheelPos.x / finishX;
					if (progressPercent > 0.99f) progressPercent = 0.99f;
					gameStatic.lastPercent = progressPercent;
				}
				// The percentage label moves with progress but stays at least one bar height from
				// the right edge.
				float rem = progressPercent * screenWidth;
				if (rem < 0) rem = 0;
				if (rem > screenWidth - barHeight) rem = screenWidth - barHeight;


				// time controller
				font.applyShader(batch);
				final String text = (int) (progressPercent * 100) + "%";
				// draw timebar
				font.drawText(batch, text, rem, barHeight, pixelScale * 1.2f);
				// draw time timer
				font.drawCentered(batch, " " + MeasureUtil.formatTime(this.raceTime) + " ", screenWidth / 2, barHeight / 2 + 45 * pixelScale, pixelScale * 1.8f);

				batch.setShader(null);
			} else if (!fadingIn && (started || this.practiceActive) && this.checkPointPos != null) {
				// save project position
				labelPos.set(wheelPos.x, wheelPos.y - 0.25f, 0);
				// The distance label sits 0.25 m below the wheel and is projected into screen
				// pixels.
				camera.project(labelPos);
				String s = (int) distance + "m";
				float scale = 3;
				// Practice shows the percentage of the goal, capped at 100, and switches to a
				// completion message past the goal.
				if (this.practiceActive) {
					float f = this.distance / practiceGoal;
					if (f > 1) s = "Practice Completed";
					else s = Math.min(100, (int) (f * 100)) + "%";

					// for portrait mode
					if (practiceRegion.rotate) {
						// A rotated atlas region is drawn turned by -90 degrees to display
						// upright.
						batch.draw(practiceRegion,
								screenWidth / 2 - 50 * pixelScale,
								screenHeight - 270* pixelScale,
								50 * pixelScale, 200 * pixelScale,
								100 * pixelScale, 400 * pixelScale,
								1, 1, -90);
						scale = 2;
					} else {
						batch.draw(practiceRegion,
								screenWidth / 2 - 200 * pixelScale,
								screenHeight - 120* pixelScale,
								400 * pixelScale, 100 * pixelScale);
						scale = 2;
					}
				}
				// The text is centred on the projected wheel position.
				float halfWidth = font.layoutText(s, pixelScale * scale).width / 2;
				font.applyShader(batch);
				// project world
				font.drawText(batch, s, labelPos.x - halfWidth, labelPos.y, scale * pixelScale);
				batch.setShader(null);
			}

			// draw practice touch caption
			if (this.practiceActive) {
				// The spinner turns 30 degrees per second. Its alpha ramps from 0 to 1 over each
				// 36 degrees, so it fades in once every 1.2 s.
				spinAngle = (spinAngle + 30 * delta) % 360;
				final float size = Math.min(screenHeight / 3, screenWidth / 3) * 0.6f;
				// fade in over every 36 degrees of spin
				float f = Math.abs(spinAngle) % 36 / 36;


				// left right
				boolean showLeft = leanForward || !started;
				// Before the first throttle the left prompt also shows, asking for the first
				// touch.
				boolean showRight = leanBack;

				if (showLeft) {
					// The box spans x from -W/3 to W/3, so only the left third of the screen is
					// covered. The right box covers 2W/3 onward in the same way.
					batch.draw(boxRegion, -screenWidth / 3, -screenHeight / 2, 2*screenWidth / 3, 2*screenHeight);
					batch.draw(boxRegion, -screenWidth / 3, -screenHeight / 2, 2*screenWidth / 3, 2*screenHeight);

					// draw wheel
					batch.setColor(c.r, c.g, c.b, f);
					// The spinner sits in the top third and the control icon in the bottom third.
					// The right side mirrors both with a negative x scale.
					batch.draw(spinnerRegion, (screenWidth / 3 - size) / 2, 5*screenHeight / 6 - size / 2, size / 2, size / 2, size, size, 1.5f, 1.5f, spinAngle);

					// draw control
					batch.draw(controlRegion, (screenWidth / 3 - size) / 2, screenHeight / 6 - size / 2, size / 2, size / 2, size, size, 1, 1, controlRegion.rotate ? -90 : 0);
					batch.setColor(c);
				}

				if (showRight) {
					batch.draw(boxRegion, 2 * screenWidth / 3, -screenHeight / 2, 2*screenWidth / 3, 2*screenHeight);
					batch.draw(boxRegion, 2 * screenWidth / 3, -screenHeight / 2, 2*screenWidth / 3, 2*screenHeight);

					// draw wheel
					batch.setColor(c.r, c.g, c.b, f);
					batch.draw(spinnerRegion, 2 * screenWidth / 3 + (screenWidth / 3 - size) / 2, 5*screenHeight / 6 - size / 2, size / 2, size / 2, size, size, -1.5f, 1.5f, -spinAngle);

					// draw control
					batch.draw(controlRegion, 2 * screenWidth / 3 + (screenWidth / 3 - size) / 2, screenHeight / 6 - size / 2, size / 2, size / 2, size, size, -1, 1, controlRegion.rotate ? 90 : 0);
					batch.setColor(c);
				}
				// Draw touch to go left and right
				font.applyShader(batch);
				// The font color is restored after the black prompt text.
				Color save = font.getColor();
				font.setAlpha(f);

				if (showLeft) {
					font.setColor(Color.BLACK);
					font.setAlpha(f);
					font.drawCentered(batch, "TOUCH TO", screenWidth / 6, screenHeight / 2 + 40*pixelScale, 2f * pixelScale);
					font.drawCentered(batch, "GO LEFT", screenWidth / 6, screenHeight / 2 - 40*pixelScale, 2f* pixelScale);

				}
				if (showRight) {
					font.setColor(Color.BLACK);
					font.setAlpha(f);
					font.drawCentered(batch, "TOUCH TO", 5 * screenWidth / 6, screenHeight / 2 + 40*pixelScale, 2f* pixelScale);
					font.drawCentered(batch, "GO RIGHT", 5 * screenWidth / 6, screenHeight / 2 - 40*pixelScale, 2f* pixelScale);
				}

				font.setColor(save);
				batch.setShader(null);
			}
			// draw countdown
			if (readyTimer > 0f) {
				// Shows the remaining countdown as a whole number while readyTimer is above zero.
				font.applyShader(batch);
				font.drawCentered(batch, "READY: " + (int) readyTimer, screenWidth / 2, screenHeight / 2, 3 * pixelScale);
				batch.setShader(null);
			}
			batch.end();
		}

		// handle fade Timer
		if (fadingIn) {
			// The overlay alpha is 1 - |fadeTimer| / 0.2. For example, a timer of 0.1 or -0.1
			// gives 0.5, and 0 gives full black.
			float scale = 1 - Math.abs(fadeTimer/0.2f);
			if (scale < 0) scale = 0;
			// After the timer passes zero but before update() rebuilds the level, the frame is
			// drawn fully black, so the old level never shows through.
			if (fadeTimer <= 0 && !fadeOutStarted) scale = 1;

			batch.setColor(c.r, c.g, c.b, scale);
			batch.begin();

			// The quad is twice the screen size, offset by half, so it covers the whole screen
			// with margin.
			batch.draw(blackRegion, -screenWidth / 2, -screenHeight / 2, 2 * screenWidth, 2 * screenHeight);
			batch.end();
			batch.setColor(c);
		}

		// draw menu when enabled----------------------------------------------------------------
		if (this.state != 1) {
			// Every state other than riding dims the scene to 50% behind the menu.
			batch.setColor(c.r, c.g, c.b, 0.5f);
			batch.begin();
			batch.draw(blackRegion, -screenWidth / 2, -screenHeight / 2, 2 * screenWidth, 2 * screenHeight);
			batch.end();
			batch.setColor(c);

			if (menuController != null) menuController.draw(this.spriteBatch, delta);
		}
	}

	/**
	 * True when at least one world step ran this frame; practice pauses leave it false.
	 */
	private boolean stepped;


	// CONTACTS HANDLING
	@Override
	public final void beginContact (Contact contact) {
		// Counts solid wheel contacts, flags a crash when a bike fixture is hit, and then forwards
		// the contact to the tile bodies on both sides.
		if (contact != null) {
			Fixture       fixtureA = contact.getFixtureA();
			Fixture       fixtureB = contact.getFixtureB();
			Body          bodyA    = fixtureA.getBody();
			Body          bodyB    = fixtureB.getBody();
			short groupIndexA = fixtureA.getFilterData().groupIndex;
			short groupIndexB = fixtureB.getFilterData().groupIndex;
			// check if a sensor is involved
			boolean sensor = fixtureA.isSensor() || fixtureB.isSensor();
			// count wheel contacts with solid fixtures
			if ((groupIndexA == wheelGroup || groupIndexB == wheelGroup) && !sensor) {
				contactCount++;
			}

			// check bike collision death

			if (contact.getFixtureA().getFilterData().groupIndex == bikeGroup || contact.getFixtureB().getFilterData().groupIndex == bikeGroup) {
				// A solid contact with a bike fixture is always a crash. A sensor counts only if
				// its tile body has isHumanCollide set, and a sensor without a tile body never
				// counts.
				boolean isHit = true;
				// a sensor only counts as a hit if its tile body says so
				if (sensor) {
					if (fixtureA.isSensor()) {
						TileBody tile = TileBody.fromBody(bodyA);
						if (tile == null) isHit = false;
						else isHit = tile.isHumanCollide;
					}
					else if (fixtureB.isSensor()) {
						TileBody tile = TileBody.fromBody(bodyB);
						if (tile == null) isHit = false;
						else isHit = tile.isHumanCollide;
					}
				}

				// Only the first hit of a run plays the sounds and marks the crash, and no hit
				// counts during a fade.
				if (isHit && !crashed && !fadingIn) {
					playSound("hurt", 1, null, 1000);
					playSound("collide", 1, null, 1000);
					if (this.riderBody != null) {
						TileBody tile = TileBody.fromBody(this.riderBody);
						if (tile != null) {
							// The rider's tile refreshes its region when the crash happens.
							tile.updateRegion();
						}
					}
					crashed = true;
				}
			}


			// Each tile body receives the other body, and the fixtures ordered as its own first.
			TileBody tile = TileBody.fromBody(bodyA);
			if (tile != null) tile.onContact(contact, bodyB, groupIndexB, fixtureA, fixtureB, sensor);
			tile = TileBody.fromBody(bodyB);
			if (tile != null) tile.onContact(contact, bodyA, groupIndexA, fixtureB, fixtureA, sensor);
		}
	}

	@Override
	public final void endContact (Contact contact) {
		// Tile bodies are told first. The counter then undoes only the contacts beginContact
		// counted, those with no sensor on either side.
		Fixture       fixtureA = contact.getFixtureA();
		Fixture       fixtureB = contact.getFixtureB();
		Body          bodyA    = fixtureA.getBody();
		Body          bodyB    = fixtureB.getBody();
		short groupIndexA = fixtureA.getFilterData().groupIndex;
		short groupIndexB = fixtureB.getFilterData().groupIndex;

		TileBody tile = TileBody.fromBody(bodyA);
		if (tile != null) {
			tile.onFixtureContact(bodyB, fixtureA, fixtureB);
		}
		tile = TileBody.fromBody(bodyB);
		if (tile != null) {
			tile.onFixtureContact(bodyA, fixtureB, fixtureA);
		}

		// wheel left a solid fixture
		if ((groupIndexA == wheelGroup || groupIndexB == wheelGroup) && !fixtureA.isSensor() && !fixtureB.isSensor()) {
			contactCount--;
		}
	}

	@Override
	public final void preSolve (Contact contact, Manifold oldManifold) {
		// Both tile bodies, when present, may change the contact before it is solved.
		Body          bodyA    = contact.getFixtureA().getBody();
		Body          bodyB    = contact.getFixtureB().getBody();
		TileBody tile = TileBody.fromBody(bodyA);
		if (tile != null) {
			tile.onPreSolve(contact);
		}
		tile = TileBody.fromBody(bodyB);
		if (tile != null) {
			tile.onPreSolve(contact);
		}
	}

	@Override
	public final void postSolve (Contact contact, ContactImpulse impulse) {
		// Identifies a wheel contact against something outside the wheel group. Wheel-to-wheel
		// contacts and contacts without a wheel are ignored.
		Fixture       fixtureA     = contact.getFixtureA();
		Fixture       fixtureB     = contact.getFixtureB();
		short groupIndexA   = fixtureA.getFilterData().groupIndex;
		short groupIndexB   = fixtureB.getFilterData().groupIndex;
		Body wheel   = null;
		Body hitBody = null;

		// find the wheel body and the body it hits
		if (groupIndexA == wheelGroup && groupIndexB != wheelGroup) {
			wheel = fixtureA.getBody();
			hitBody = fixtureB.getBody();
		} else if (groupIndexB == wheelGroup && groupIndexA != wheelGroup) {
			wheel = fixtureB.getBody();
			hitBody = fixtureA.getBody();
		}

		// Both bodies are needed before any joint checks or particles.
		if (hitBody != null && wheel != null) {
			// A hard landing means falling faster than 1 m/s at an overall speed above 3 m/s (a
			// squared length over 9).
			Vector2 v2 = wheel.getLinearVelocity();
			// only a hard landing can break joints

			if (v2.y < -1 && v2.len2() > 9) {
				// break all coming joints
				for (JointEdge jen : hitBody.getJointList()) {
					// Every joint on the hit body is checked against the last step length.
					this.breakListener.checkJointLoad(jen.joint, this.lastStep);
				}
			}

			// apply particles
			applyImpactParticles(contact, contact.getFixtureA().getBody(), contact.getFixtureB().getBody());
			// Called once in each direction, so either body's tile can emit dust.
			applyImpactParticles(contact, contact.getFixtureB().getBody(), contact.getFixtureA().getBody());
		}
	}

	/**
	 * bodyB is the surface whose tile decides on dust, and bodyA is the other body. The impact
	 * strength is the relative speed at the first contact point times the contact friction.
	 */
	private boolean applyImpactParticles(Contact contact, Body bodyA, Body bodyB) {
		TileBody tile = TileBody.fromBody(bodyB);
		// Only bodies whose TileBody has dust enabled emit particles.
		if (tile != null && tile.dustEnabled) {
			// Particles start from the first contact point of the world manifold.
			WorldManifold manifold = contact.getWorldManifold();

			if (manifold.getNumberOfContactPoints() > 0) {
				Vector2 point = manifold.getPoints()[0];
				Vector2 velA = bodyA.getLinearVelocityFromWorldPoint(point);
				Vector2 velB = bodyB.getLinearVelocityFromWorldPoint(point);

				// Relative velocity of the two bodies at that point.
				Vector2 relVel = new Vector2(velA.x - velB.x, velA.y - velB.y);
				float v = (float) Math.hypot(relVel.x, relVel.y);
				// because we only need to work contact force
				v *= contact.getFriction();

				// Spawning needs enough strength, at least 0.05 s since the last spawn, and free
				// room in the particle pool.
				if (v > tile.dustThreshold && elapsedTime - Particle.lastSpawnTime >= 0.05f && Particle.count < Particle.pool.length) {
				// find number of particle based on impact force
					this.spawnDir.set(velA);
					float len2 = this.spawnDir.len2();
					// Caps the launch speed at sqrt(dustMaxSpeed) while keeping its
					// direction.
					if (len2 > tile.dustMaxSpeed) this.spawnDir.scl((float) Math.sqrt(tile.dustMaxSpeed / len2));

					// make trajectory scatter around 0-30
					if (spawnDir.x < 0) spawnDir.rotate(-30);
					else spawnDir.rotate(30);
					// The count is dustSizeFactor × strength / threshold, capped at dustMax, and
					// 2n+1 particles are spawned. With a threshold of 2, a strength of 6 and a
					// factor of 1, n is 3 and 7 particles fan out from -9 to +9 degrees.
					int n = (int) (tile.dustSizeFactor * v / tile.dustThreshold);
					if (n > tile.dustMax) n = tile.dustMax;
					// apply scale
					float scale = v / tile.dustThreshold * tile.dustSizeMin;
					// The size starts at strength / threshold times the minimum size and is
					// clamped to the tile's size range.
					if (scale < tile.dustSizeMin) scale = tile.dustSizeMin;
					if (scale > tile.dustSizeMax) scale = tile.dustSizeMax;
					// A factor other than 1 takes the factor's root of the size. A factor of 2
					// gives the square root.
					if (tile.dustSizeFactor != 1) scale = (float) Math.exp(Math.log(scale)/tile.dustSizeFactor);

					for (int i = -n; i <= n && Particle.count < Particle.pool.length; i++) {
						// spread the particles 3 degrees apart
						float angle = i * 3 * MathUtils.degreesToRadians;
						float cos = (float) Math.cos(angle);
						float sin = (float) Math.sin(angle);
						this.spawnVel.x = spawnDir.x * cos - spawnDir.y * sin;
						this.spawnVel.y = spawnDir.y * cos + sin * spawnDir.x;
						// Each particle's speed is scaled by a random 0.2 to 1.1.
						float f = random.nextInt(12)/10f;
						if (f < 0.2f) f = 0.2f;

						// The launch direction was tilted 30 degrees upward for horizontal travel,
						// whether the motion is to the left or the right.
						Particle.spawn(tile.dustDamping, elapsedTime, scale,
								tile.dustGravity, tile.dustIsSmoke, point, spawnVel.x * f, f * spawnVel.y, tile.pickTileRegion(random),
								tile.dustLiveTime, tile.dustMaxAlpha);
					}
					return false;
				}
			}
		}

		return false;
	}

	@Override
	public final boolean keyDown (int keycode) {
		// Up restarts the level from any game-over or completion menu. Back and Escape act as the
		// Exit button.
		if ( keycode == Keys.UP && (this.state == 3 || this.state == 2 || this.state == 4)) {
			startGame();
		}
		else if (keycode == Keys.BACK || keycode == Keys.ESCAPE) {
			// back menu
			handleAction("Exit");
		}
		return false;
	}

	@Override
	public final boolean touchDown (int screenX, int screenY, int pointer, int button) {
		// Every touch is reported as handled. Steering reads the touch state directly in update().
		return true;
	}



	@Override
	public final boolean touchUp (int screenX, int screenY, int pointer, int button) {
		// if a mouse joint exists we simply destroy it
		boolean use = false;
		// Returns true only when a mouse joint existed and was destroyed.
		if (mouseJoint != null) {
			world.destroyJoint(mouseJoint);
			mouseJoint = null;
			use = true;
		}
		return use;
	}

	@Override
	public final boolean touchDragged (int screenX, int screenY, int pointer) {
		// if a mouse joint exists we simply update the target of the joint based on the new mouse coordinates
		if (mouseJoint != null) {
			// The screen point is converted to world metres before becoming the joint target.
			camera.unproject(touchVector.set(screenX, screenY, 0));
			mouseJoint.setTarget(new Vector2(touchVector.x, touchVector.y));
		}
		return false;
	}

	/**
	 * Sounds are cached by name. A name whose file does not exist returns null and is not cached,
	 * so the file is checked again on each call.
	 */
	public final SoundPlayer loadSound(final String name) {
		SoundPlayer player = null;
		if (soundCache.containsKey(name)) {
			player = soundCache.get(name);
		} else {
			String filePath = "data/audio/" + name + ".mp3";
			if (Gdx.files.internal(filePath).exists()) {
				player = new SoundPlayer(getAsset(filePath, Sound.class), name);
				soundCache.put(name, player);
			}
		}
		return player;
	}

	/**
	 * Plays the specified sound.
	 *
	 * @param name             the sound to play
	 * @param volume           the volume; values near menuSoundMark or above also play in the menu
	 * @param position         where the sound comes from, or null for full volume
	 * @param realTimeCoolDown the minimum time between two plays of this sound
	 * @return the sound id, or -1 if nothing was played
	 */
	public final long playSound(String name, float volume, Vector2 position, long realTimeCoolDown) {
		// Returns -1 when sound is off, the state filters the sound out, the file does not exist,
		// or the cooldown has not passed.
		long id = -1;

		// Menu states play only sounds flagged by a volume of at least menuSoundMark-1. The flag is
		// then subtracted, so a volume of 11 plays in the menu at volume 1.
		if (gameStatic.soundOn && (state != 0 && state != -1 || !(volume < menuSoundMark-1))) {
			// remove the menu marker from the volume
			if (volume >= menuSoundMark-1) volume -= menuSoundMark;
			// Get existing sound player or load new sound into player
			SoundPlayer player = loadSound(name);
			// Check if the sound passed the minimum cooldown time
			if (player != null && player.isCooldownOver(realTimeCoolDown)) {
				// lower the volume with the distance to the bike

				if (position != null) volume *= FloatMath.clamp((1 - bikePos.dst(position) / 10f), 0.1f, 1);

				// With a position, volume drops with distance from the bike: 4 m gives 0.6, and 9
				// m or more gives 0.1. Every sound is then scaled by sfxVolume.
				id = player.play(sfxVolume*volume);
			}
		}

		// The id comes from the SoundPlayer, or is -1 when nothing played.
		return id;
	}
}
