/*
 * Turns a loaded TiledMap into a running level in a Box2D world. load sorts the map's objects by
 * their type property, then builds them in a fixed order: lights, particle effects, bodies with
 * their fixtures and TileBodies, plain joints and then gear joints, image-scene TileBodies, and
 * finally link, which wires the TileBodies to what was built by looking names up in the bodies,
 * joints, lights and particles maps. These maps and lists stay filled until reset, so reload can
 * wire the same level again. dispose frees lights and effects, and reset calls it before clearing.
 */
package net.brateto.tiled;

import box2dLight.ConeLight;
import box2dLight.DirectionalLight;
import box2dLight.Light;
import box2dLight.PointLight;
import box2dLight.RayHandler;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.maps.MapLayer;
import com.badlogic.gdx.maps.MapObject;
import com.badlogic.gdx.maps.MapProperties;
import com.badlogic.gdx.maps.objects.EllipseMapObject;
import com.badlogic.gdx.maps.objects.PolygonMapObject;
import com.badlogic.gdx.maps.objects.PolylineMapObject;
import com.badlogic.gdx.maps.objects.RectangleMapObject;
import com.badlogic.gdx.maps.tiled.TiledMap;
import com.badlogic.gdx.maps.tiled.TiledMapTile;
import com.badlogic.gdx.math.Ellipse;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Polygon;
import com.badlogic.gdx.math.Polyline;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.BodyDef.BodyType;
import com.badlogic.gdx.physics.box2d.ChainShape;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.Joint;
import com.badlogic.gdx.physics.box2d.JointDef;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.Shape;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.physics.box2d.joints.DistanceJointDef;
import com.badlogic.gdx.physics.box2d.joints.GearJointDef;
import com.badlogic.gdx.physics.box2d.joints.PrismaticJointDef;
import com.badlogic.gdx.physics.box2d.joints.RevoluteJointDef;
import com.badlogic.gdx.physics.box2d.joints.RopeJointDef;
import com.badlogic.gdx.physics.box2d.joints.WeldJointDef;
import com.badlogic.gdx.physics.box2d.joints.WheelJointDef;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ObjectMap;

import net.brateto.hardbike.GameAssets;
import net.brateto.util.physics.contact.ForceThreshold;

/**
 * Builds a level from a map read by TiledMapAssetLoader: bodies with their fixtures, joints,
 * lights, particle effects and the TileBodies that draw and control them. World units are map
 * pixels times getUnitScale() times the map's unitScale property (default 1); the loader has
 * already turned y up. Physics values (speeds, forces, lengths, limits) are Box2D units.
 */
public final class MapLoader {
	/**
	 * This is the same MapKeys instance the asset loader uses, so both read the same property
	 * names.
	 */
	private static final MapKeys keys = TiledMapAssetLoader.tags;

	/**
	 * Keyed by object name. A second body with the same name replaces the first entry, but both
	 * bodies stay in the world.
	 */
	private final ObjectMap<String, Body> bodies = new ObjectMap<String, Body>();
	/**
	 * Gear joints look up their two joints here, so those joints must be stored before any gear
	 * def is built.
	 */
	private final ObjectMap<String, Joint> joints = new ObjectMap<String, Joint>();
	/**
	 * Filled only when a RayHandler exists. On maps without lighting it stays empty, and every
	 * light name then resolves to null.
	 */
	private final ObjectMap<String, Light> lights = new ObjectMap<String, Light>();
	/**
	 * Name lookup for the controls. effects holds the same objects in load order for updating and
	 * drawing.
	 */
	private final ObjectMap<String, ParticleEffect> particles = new ObjectMap<String, ParticleEffect>();
	private final Array<ParticleEffect> effects = new Array<ParticleEffect>();
	/** The particle object of each entry of effects, same index. */
	private final Array<MapObject> effectObjects = new Array<MapObject>();
	/** The TileBodies this loader made, with and without bodies. */
	private final Array<TileBody> tileBodies = new Array<TileBody>();
	/**
	 * Created by load only when a lighting flag is set. This loader owns it and releases it in
	 * dispose.
	 */
	private RayHandler rayHandler;
	/**
	 * Set by the caller. scale is derived from it at each load, so a change only takes effect on
	 * the next load.
	 */
	private float unitScale = 1f;
	/** Map pixels to world units for the map being loaded. */
	private float scale = 1f;

	public MapLoader() {
	}

	public void setUnitScale(float unitScale) {
		this.unitScale = unitScale;
	}

	public float getUnitScale() {
		return unitScale;
	}

	/** Live map of the bodies by object name; load adds to it. */
	public ObjectMap<String, Body> getBodies() {
		return bodies;
	}

	/** Live map of the joints by object name; load adds to it. */
	public ObjectMap<String, Joint> getJoints() {
		return joints;
	}

	/** Null when the map has no lights. */
	public RayHandler getRayHandler() {
		return rayHandler;
	}

	/** Every effect of the map; the caller updates and draws them. */
	public Array<ParticleEffect> getEffects() {
		return effects;
	}

	/**
	 * Forgets what the last load built. Bodies and joints are not destroyed: the caller clears the
	 * world itself.
	 */
	public void reset() {
		// dispose runs first so lights and effects are released while the lists that reach them
		// are still filled.
		dispose();
		bodies.clear();
		joints.clear();
		lights.clear();
		particles.clear();
		effects.clear();
		effectObjects.clear();
		tileBodies.clear();
	}

	/** Nothing is kept between runs, so the caller always clears the world and loads again. */
	public boolean restore(World world) {
		return false;
	}

	/**
	 * After a restore that kept the level: registers its TileBodies again and links them against
	 * the bodies and joints now in the maps.
	 */
	public void reload(World world) {
		for (TileBody t : tileBodies) {
			t.reset();
			TileBody.register(t);
		}
		// Uses the same wiring as the end of load, with the name maps that are still filled from
		// that load.
		link(world);
	}

	/** Releases lights, effects and water meshes. Runs after the world is gone, so bodies are not touched. */
	public void dispose() {
		if (rayHandler != null) {
			rayHandler.dispose();
			// Nulled so that a later reset or dispose does not dispose the same handler again.
			rayHandler = null;
		}
		for (ParticleEffect effect : effects) effect.dispose();
		for (TileBody t : tileBodies) t.disposeFluid();
	}

	/** Builds the map's objects into the world and adds them to the maps; ends with TileBody.resetAll. */
	public void load(World world, TiledMap map) {
		MapProperties mp = map.getProperties();
		float unit = get(mp, keys.unitScaleKey, 1f);
		// A map unitScale of 0 or less falls back to 1. With getUnitScale 0.5 and unitScale 2,
		// scale is 1; with unitScale -3 it is 0.5.
		scale = unitScale * (unit <= 0 ? 1f : unit);

		// Either key turns lighting on. Without them rayHandler stays null, and light objects are
		// sorted but never built.
		if (get(mp, keys.useBox2DLightKey, false) || get(mp, keys.box2DLightKey, false)) {
			// These are static RayHandler settings, so they are set before the handler is created
			// and apply to every handler.
			RayHandler.setGammaCorrection(get(mp, keys.gammaCorrectionKey, false));
			RayHandler.useDiffuseLight(get(mp, keys.useDiffuseLightKey, false));
			rayHandler = new RayHandler(world);
			// MapKeys spells the blue key like the green one, so blue always equals green
			rayHandler.setAmbientLight(get(mp, keys.ambientLightRKey, 0f), get(mp, keys.ambientLightGKey, 0f),
					get(mp, keys.ambientLightGAltKey, 0f), get(mp, keys.ambientLightAKey, 0f));
			// Unset values give one blur pass, with culling, shadows and blur all on.
			rayHandler.setBlurNum(get(mp, keys.blurNumKey, 1));
			rayHandler.setCulling(get(mp, keys.cullingKey, true));
			rayHandler.setShadows(get(mp, keys.shadowsKey, true));
			rayHandler.setBlur(get(mp, keys.blurKey, true));
		}

		// sort the objects by their type property
		Array<MapObject> bodyObjects = new Array<MapObject>();
		Array<MapObject> jointObjects = new Array<MapObject>();
		Array<MapObject> lightObjects = new Array<MapObject>();
		Array<MapObject> particleObjects = new Array<MapObject>();
		Array<MapObject> sceneObjects = new Array<MapObject>();
		ObjectMap<String, Array<MapObject>> fixtures = new ObjectMap<String, Array<MapObject>>();
		ObjectMap<String, MapObject> regions = new ObjectMap<String, MapObject>();
		for (MapLayer layer : map.getLayers()) {
			for (MapObject o : layer.getObjects()) {
				// The type is read under region60Name. An object with no known type but a
				// light-type property is a light; any other object is skipped.
				String type = get(o.getProperties(), keys.region60Name, "");
				if (type.equals(keys.bodyKey)) bodyObjects.add(o);
				else if (type.equals(keys.fixtureKey)) {
					// Fixture objects are grouped by name, and a body later takes every fixture
					// object that shares its name.
					if (!fixtures.containsKey(o.getName())) fixtures.put(o.getName(), new Array<MapObject>());
					fixtures.get(o.getName()).add(o);
				}
				else if (type.equals(keys.jointKey)) jointObjects.add(o);
				else if (type.equals(keys.particleKey)) particleObjects.add(o);
				else if (type.equals(keys.imagesceneKey)) sceneObjects.add(o);
				else if (type.equals(keys.tileRegionKey)) regions.put(o.getName(), o);
				else if (o.getProperties().containsKey(keys.lightTypeKey)) lightObjects.add(o);
			}
		}

		if (rayHandler != null) {
			// centre already returns world units, so the lights need no further scaling.
			for (MapObject o : lightObjects) lights.put(o.getName(), createLight(o.getProperties(), centre(o)));
		}

		if (particleObjects.size > 0) {
			// effect files are <folder of the map>/<parFile>; their images come from the map's atlas, the atlas the map depends on in GameAssets
			String mapFile = GameAssets.getInstance().getAssetFileName(map);
			FileHandle folder = Gdx.files.internal(mapFile).parent();
			// The atlas must be the first listed dependency of the map file; Array.first throws on
			// an empty list.
			TextureAtlas atlas = GameAssets.getInstance().get(GameAssets.getInstance().getDependencies(mapFile).first(), TextureAtlas.class);
			for (MapObject o : particleObjects) {
				MapProperties p = o.getProperties();
				ParticleEffect effect = new ParticleEffect();
				effect.load(folder.child(get(p, keys.parFileKey, "")));
				effect.loadSpritesFromAtlas(atlas);
				// effect files are in map pixels, like the map
				effect.scaleEmitters(scale);
				// scaleEmitters leaves appliedScale at 1, so parScale multiplies on top: scale
				// 0.01 with parScale 2 gives 0.02 of the file's sizes.
				effect.setScale(get(p, keys.parScaleKey, 1f));
				// without parContinue the effect file's own setting stays
				if (p.containsKey(keys.parContinueKey)) effect.setContinuous(get(p, keys.parContinueKey, true));
				Vector2 at = centre(o);
				effect.setPosition(at.x, at.y);
				// a waiting effect is started by a contact control
				if (!get(p, keys.parWaitKey, false)) effect.start();
				particles.put(o.getName(), effect);
				// effects and effectObjects are appended together so that link can pair each
				// effect with its object by index.
				effects.add(effect);
				effectObjects.add(o);
			}
		}

		for (MapObject o : bodyObjects) {
			MapProperties p = o.getProperties();
			Vector2 origin = origin(o);
			// bodyDef scales the origin into world units, while the fixtures are laid out against
			// the same unscaled origin.
			Body body = world.createBody(bodyDef(p, origin));
			// An unnamed body never takes fixture objects, because fixtures are grouped by name.
			Array<MapObject> own = o.getName() == null ? null : fixtures.get(o.getName());
			// a body without fixture objects of its name takes its own shape
			if (own == null) addFixture(body, o, origin);
			else for (MapObject f : own) addFixture(body, f, origin);
			// Unnamed bodies are left out of the map, so joints, attachments and controls cannot
			// refer to them.
			if (o.getName() != null) bodies.put(o.getName(), body);

			// the sprite is the tile the object was placed from (raw gid with flip bits), else a named tileRegion stretched over the body
			String gid = get(p, keys.region43Name, "");
			TiledMapTile tile;
			boolean flipX = false, flipY = false;
			if (gid.isEmpty()) tile = region(map, regions, get(p, keys.tileRegionNameKey, ""));
			else {
				// Parsed as a long because the gid is an unsigned 32-bit value. For example, raw
				// 2147483653 keeps tile id 5 in its low 29 bits and sets the top bit, so flipX is
				// true and flipY is false.
				long raw = Long.parseLong(gid);
				tile = map.getTileSets().getTile((int) (raw & 0x1FFFFFFFL));
				flipX = (raw & 0x80000000L) != 0;
				flipY = (raw & 0x40000000L) != 0;
			}
			// gid.isEmpty() is true exactly when the sprite came from a named tileRegion. The dust
			// tile is null when no tileRegion has that name.
			TileBody t = new TileBody(o.getName(), tile, region(map, regions, get(p, keys.dustRegionKey, "")), body, p, keys, scale, gid.isEmpty(), flipX, flipY, 1);
			// The body's user data is its TileBody; link later passes these bodies to
			// TileBody.fromBody.
			body.setUserData(t);
			TileBody.register(t);
			tileBodies.add(t);
			// the explosion flash stays off until the body breaks
			Light flash = lights.get(get(p, keys.ctdLightKey, ""));
			// flash is null when no light has that name, or when the map has no lighting.
			if (flash != null) flash.setActive(false);
		}

		// gear joints last, as they join other joints
		for (int pass = 0; pass < 2; pass++) {
			for (MapObject o : jointObjects) {
				MapProperties p = o.getProperties();
				boolean gear = get(p, keys.jointTypeKey, "").equals(keys.gearJointValue);
				// Pass 0 builds every non-gear joint and pass 1 only gear joints, so joint1 and
				// joint2 are already in joints when a gear def reads them.
				if (gear == (pass == 1)) {
					Joint joint = world.createJoint(jointDef(p, centre(o)));
					if (get(p, keys.breakableKey, false)) {
						// A resistance left unset defaults to Float.MAX_VALUE.
						joint.setUserData(new ForceThreshold(get(p, keys.reactionForceLength2ResistanceKey, Float.MAX_VALUE),
								get(p, keys.reactionTorqueResistanceKey, Float.MAX_VALUE)));
					}
					joints.put(o.getName(), joint);
				}
			}
		}

		for (MapObject o : sceneObjects) {
			MapProperties p = new MapProperties();
			// The change goes into a copy, so the map object's own properties keep their stored y.
			p.putAll(o.getProperties());
			// parseObject stores a tile object's y one tile height low; the copy gets the tile's bottom edge
			Rectangle r = ((RectangleMapObject) o).getRectangle();
			// Example: a tile object stored at y 100 with height 32 gets 132.
			p.put(keys.region59Name, r.y + r.height);
			// Scene objects need a region43Name value; without one, parseLong throws
			// NumberFormatException.
			long raw = Long.parseLong(get(p, keys.region43Name, ""));
			TileBody t = new TileBody(o.getName(), map.getTileSets().getTile((int) (raw & 0x1FFFFFFFL)), p, keys, scale,
					(raw & 0x80000000L) != 0, (raw & 0x40000000L) != 0);
			TileBody.register(t);
			tileBodies.add(t);
		}

		link(world);
	}

	/** Joins the TileBodies to water, bodies, joints, lights and effects in the order TileBody needs, then resetAll. */
	private void link(World world) {
		// Fluid is enabled on every body-backed TileBody before any of the per-body loaders in the
		// next loop run.
		for (TileBody t : tileBodies) if (t.getBody() != null) t.enableFluid(keys);
		for (TileBody t : tileBodies) {
			// Scene TileBodies have no body, so they get neither fluid nor controls.
			if (t.getBody() != null) {
				t.loadBodyAttachment(keys, bodies);
				t.loadJointControl(keys, joints);
				// rayHandler is null on maps without lighting, and lights is empty then.
				t.loadLightControl(keys, lights, rayHandler);
				t.loadParticleControl(keys, particles);
				t.loadExplosion(keys, particles, lights);
				t.loadBodyControl(keys, bodies);
			}
		}
		for (int i = 0; i < effects.size; i++) {
			MapObject o = effectObjects.get(i);
			Body body = findBody(get(o.getProperties(), keys.parAttachedKey, ""));
			// getLocalPoint uses the body's current pose, so the offset is the effect's centre
			// relative to the body as placed at load.
			if (body != null) TileBody.fromBody(body).attachParticle(effects.get(i), body.getLocalPoint(centre(o)), false);
		}
		TileBody.resetAll(world);
	}

	private BodyDef bodyDef(MapProperties p, Vector2 origin) {
		BodyDef def = new BodyDef();
		// A missing or unknown type gives a static body; only an exact dynamic or kinematic value
		// changes it.
		String type = get(p, keys.bodyTypeKey, keys.staticBodyValue);
		if (type.equals(keys.dynamicBodyValue)) def.type = BodyType.DynamicBody;
		else if (type.equals(keys.kinematicBodyValue)) def.type = BodyType.KinematicBody;
		else def.type = BodyType.StaticBody;
		// Scales def.position in place: origin (64, 128) at scale 0.01 becomes (0.64, 1.28).
		def.position.set(origin).scl(scale);
		// in degrees, already turned for y up
		def.angle = MathUtils.degreesToRadians * get(p, keys.region61Name, 0f);
		// Each field falls back to the BodyDef value, so absent properties keep Box2D's defaults.
		def.active = get(p, keys.activeKey, def.active);
		def.allowSleep = get(p, keys.allowSleepKey, def.allowSleep);
		def.angularDamping = get(p, keys.angularDampingKey, def.angularDamping);
		def.angularVelocity = get(p, keys.angularVelocityKey, def.angularVelocity);
		def.awake = get(p, keys.awakeKey, def.awake);
		def.bullet = get(p, keys.bulletKey, def.bullet);
		def.fixedRotation = get(p, keys.fixedRotationKey, def.fixedRotation);
		def.gravityScale = get(p, keys.gravityScaleKey, def.gravityScale);
		def.linearDamping = get(p, keys.linearDampingKey, def.linearDamping);
		def.linearVelocity.set(get(p, keys.linearVelocityXKey, 0f), get(p, keys.linearVelocityYKey, 0f));
		return def;
	}

	/** Adds the object's shape, relative to the body origin (map pixels), with its fixture properties. */
	private void addFixture(Body body, MapObject o, Vector2 origin) {
		Shape shape;
		if (o instanceof RectangleMapObject) {
			Rectangle r = ((RectangleMapObject) o).getRectangle();
			PolygonShape box = new PolygonShape();
			// Takes half sizes and a centre offset. A 64 by 32 rectangle at (0, 0) with origin (0,
			// 32) at scale 0.01 gives half sizes 0.32 and 0.16 at offset (0.32, -0.16).
			box.setAsBox(r.width / 2 * scale, r.height / 2 * scale,
					new Vector2(r.x + r.width / 2 - origin.x, r.y + r.height / 2 - origin.y).scl(scale), 0);
			shape = box;
		}
		else if (o instanceof EllipseMapObject) {
			Ellipse e = ((EllipseMapObject) o).getEllipse();
			CircleShape circle = new CircleShape();
			// Only the width sets the radius, so an ellipse becomes a circle as wide as the
			// ellipse.
			circle.setRadius(e.width / 2 * scale);
			circle.setPosition(new Vector2(e.x + e.width / 2 - origin.x, e.y + e.height / 2 - origin.y).scl(scale));
			shape = circle;
		}
		else if (o instanceof PolygonMapObject) {
			PolygonShape polygon = new PolygonShape();
			// The transformed vertices include the polygon's position in map pixels; local
			// subtracts the origin and scales.
			polygon.set(local(((PolygonMapObject) o).getPolygon().getTransformedVertices(), origin));
			shape = polygon;
		}
		else {
			// Every object not matched above is cast to PolylineMapObject, so only the four shape
			// types are accepted.
			ChainShape chain = new ChainShape();
			chain.createChain(local(((PolylineMapObject) o).getPolyline().getTransformedVertices(), origin));
			shape = chain;
		}
		MapProperties p = o.getProperties();
		FixtureDef def = new FixtureDef();
		def.shape = shape;
		def.density = get(p, keys.densityKey, def.density);
		def.friction = get(p, keys.frictionKey, def.friction);
		def.restitution = get(p, keys.restitutionKey, def.restitution);
		def.isSensor = get(p, keys.isSensorKey, def.isSensor);
		// Filter values are read as ints and cast to short, so 65535 becomes -1 and keeps all 16
		// bits set.
		def.filter.categoryBits = (short) get(p, keys.categoryBitsKey, (int) def.filter.categoryBits);
		def.filter.groupIndex = (short) get(p, keys.groupIndexKey, (int) def.filter.groupIndex);
		def.filter.maskBits = (short) get(p, keys.maskBitsKey, (int) def.filter.maskBits);
		body.createFixture(def);
		// Box2D copies the shape into the fixture, so the native shape can be freed right after
		// createFixture.
		shape.dispose();
	}

	/** Map-pixel vertices to world units relative to the origin. */
	private float[] local(float[] vertices, Vector2 origin) {
		float[] out = new float[vertices.length];
		for (int i = 0; i < vertices.length; i += 2) {
			// Each x,y pair is shifted by the origin and then scaled: vertex (100, 50) with origin
			// (60, 50) at scale 0.01 gives (0.4, 0).
			out[i] = (vertices[i] - origin.x) * scale;
			out[i + 1] = (vertices[i + 1] - origin.y) * scale;
		}
		return out;
	}

	/** Anchors at the joint object's centre; Distance and Rope join the bodies' centres. */
	private JointDef jointDef(MapProperties p, Vector2 anchor) {
		String type = get(p, keys.jointTypeKey, "");
		// Both bodies must resolve by name, since the initialize calls below read their poses.
		Body a = findBody(get(p, keys.bodyAKey, ""));
		Body b = findBody(get(p, keys.bodyBKey, ""));
		JointDef def;
		if (type.equals(keys.revoluteJointValue)) {
			RevoluteJointDef d = new RevoluteJointDef();
			d.initialize(a, b, anchor);
			d.enableLimit = get(p, keys.enableLimitKey, d.enableLimit);
			d.lowerAngle = get(p, keys.lowerAngleKey, d.lowerAngle);
			d.upperAngle = get(p, keys.upperAngleKey, d.upperAngle);
			d.enableMotor = get(p, keys.enableMotorKey, d.enableMotor);
			d.motorSpeed = get(p, keys.motorSpeedKey, d.motorSpeed);
			d.maxMotorTorque = get(p, keys.maxMotorTorqueKey, d.maxMotorTorque);
			def = d;
		}
		else if (type.equals(keys.prismaticJointValue)) {
			PrismaticJointDef d = new PrismaticJointDef();
			// The prismatic axis defaults to (1, 0); the wheel joint below defaults to (0, 1).
			d.initialize(a, b, anchor, new Vector2(get(p, keys.localAxisAXKey, 1f), get(p, keys.localAxisAYKey, 0f)));
			d.enableLimit = get(p, keys.enableLimitKey, d.enableLimit);
			d.lowerTranslation = get(p, keys.lowerTranslationKey, d.lowerTranslation);
			d.upperTranslation = get(p, keys.upperTranslationKey, d.upperTranslation);
			d.enableMotor = get(p, keys.enableMotorKey, d.enableMotor);
			d.maxMotorForce = get(p, keys.maxMotorForceKey, d.maxMotorForce);
			d.motorSpeed = get(p, keys.motorSpeedKey, d.motorSpeed);
			def = d;
		}
		else if (type.equals(keys.wheelJointValue)) {
			WheelJointDef d = new WheelJointDef();
			d.initialize(a, b, anchor, new Vector2(get(p, keys.localAxisAXKey, 0f), get(p, keys.localAxisAYKey, 1f)));
			d.enableMotor = get(p, keys.enableMotorKey, d.enableMotor);
			d.maxMotorTorque = get(p, keys.maxMotorTorqueKey, d.maxMotorTorque);
			d.motorSpeed = get(p, keys.motorSpeedKey, d.motorSpeed);
			d.frequencyHz = get(p, keys.frequencyHzKey, d.frequencyHz);
			d.dampingRatio = get(p, keys.dampingRatioKey, d.dampingRatio);
			def = d;
		}
		else if (type.equals(keys.weldJointValue)) {
			WeldJointDef d = new WeldJointDef();
			d.initialize(a, b, anchor);
			d.frequencyHz = get(p, keys.frequencyHzKey, d.frequencyHz);
			d.dampingRatio = get(p, keys.dampingRatioKey, d.dampingRatio);
			def = d;
		}
		else if (type.equals(keys.distanceJointValue)) {
			DistanceJointDef d = new DistanceJointDef();
			// The rest length is the current distance between the two bodies' world centres.
			d.initialize(a, b, a.getWorldCenter(), b.getWorldCenter());
			d.frequencyHz = get(p, keys.frequencyHzKey, d.frequencyHz);
			d.dampingRatio = get(p, keys.dampingRatioKey, d.dampingRatio);
			def = d;
		}
		else if (type.equals(keys.ropeJointValue)) {
			RopeJointDef d = new RopeJointDef();
			d.bodyA = a;
			d.bodyB = b;
			d.localAnchorA.set(a.getLocalCenter());
			d.localAnchorB.set(b.getLocalCenter());
			// Without maxLength the limit is the current distance between the centres: centres (0,
			// 0) and (3, 4) give 5.
			d.maxLength = get(p, keys.maxLengthKey, a.getWorldCenter().dst(b.getWorldCenter()));
			def = d;
		}
		else {
			// gear: bodies are the moving bodies (B) of the two joints
			GearJointDef d = new GearJointDef();
			// Joint names are matched exactly, with none of findBody's case-insensitive fallback.
			d.joint1 = joints.get(get(p, keys.joint1Key, ""));
			d.joint2 = joints.get(get(p, keys.joint2Key, ""));
			d.bodyA = d.joint1.getBodyB();
			d.bodyB = d.joint2.getBodyB();
			d.ratio = get(p, keys.ratioKey, d.ratio);
			def = d;
		}
		// Read for every joint type, gear joints included.
		def.collideConnected = get(p, keys.collideConnectedKey, def.collideConnected);
		return def;
	}

	private Light createLight(MapProperties p, Vector2 at) {
		String type = get(p, keys.lightTypeKey, "");
		Color named = PropertyUtils.parseNamedColor(get(p, keys.colorNameKey, ""));
		// A missing or unknown colour name gives white. The copy lets alpha be set without
		// changing the shared named colour.
		Color color = new Color(named == null ? Color.WHITE : named);
		color.a = get(p, keys.colorAlphaKey, 1f);
		int rays = get(p, keys.numRaysKey, 64);
		float distance = get(p, keys.lightDistanceKey, 5f);
		float direction = get(p, keys.directionDegreeKey, 0f);
		Light light;
		// Cone and point lights sit at the object's centre. Any other type becomes a directional
		// light, which takes no position or distance.
		if (type.equals(keys.coneLightValue)) {
			light = new ConeLight(rayHandler, rays, color, distance, at.x, at.y, direction, get(p, keys.coneDegreeKey, 30f));
		}
		else if (type.equals(keys.pointLightValue)) light = new PointLight(rayHandler, rays, color, distance, at.x, at.y);
		else light = new DirectionalLight(rayHandler, rays, color, direction);
		// Unset values give a softness length of 2.5, with no x-ray, soft edges on and a
		// non-static light.
		light.setSoftnessLength(get(p, keys.softnessLengthKey, 2.5f));
		light.setXray(get(p, keys.isXrayKey, false));
		light.setSoft(get(p, keys.isSoftKey, true));
		light.setStaticLight(get(p, keys.isStaticLightKey, false));
		return light;
	}

	/**
	 * Where a body is placed and turned, in map pixels: the upper-left corner of a rectangle or
	 * ellipse (for a tile object the tile's lower-left corner, since parseObject puts its rectangle
	 * one tile height low), else the shape's position.
	 */
	private static Vector2 origin(MapObject o) {
		if (o instanceof RectangleMapObject) {
			Rectangle r = ((RectangleMapObject) o).getRectangle();
			// Example: a rectangle at (10, 20) sized 32 by 16 gives origin (10, 36).
			return new Vector2(r.x, r.y + r.height);
		}
		if (o instanceof EllipseMapObject) {
			Ellipse e = ((EllipseMapObject) o).getEllipse();
			return new Vector2(e.x, e.y + e.height);
		}
		if (o instanceof PolygonMapObject) {
			Polygon polygon = ((PolygonMapObject) o).getPolygon();
			return new Vector2(polygon.getX(), polygon.getY());
		}
		Polyline polyline = ((PolylineMapObject) o).getPolyline();
		return new Vector2(polyline.getX(), polyline.getY());
	}

	/** The centre of a rectangle or ellipse, else the shape's position, in world units. */
	private Vector2 centre(MapObject o) {
		if (o instanceof RectangleMapObject) return ((RectangleMapObject) o).getRectangle().getCenter(new Vector2()).scl(scale);
		if (o instanceof EllipseMapObject) {
			Ellipse e = ((EllipseMapObject) o).getEllipse();
			return new Vector2(e.x + e.width / 2, e.y + e.height / 2).scl(scale);
		}
		// Polygons and polylines have no centre here, so their position is scaled instead.
		return origin(o).scl(scale);
	}

	/** The tile of the tileRegion object of that name, or null. */
	private static TiledMapTile region(TiledMap map, ObjectMap<String, MapObject> regions, String name) {
		MapObject o = regions.get(name);
		// The tile id is read as a plain int with no flip bits, unlike a body object's gid; an
		// unknown name gives null.
		return o == null ? null : map.getTileSets().getTile(get(o.getProperties(), keys.region43Name, 0));
	}

	/** The body of that name, compared case-insensitively when there is no exact match. */
	private Body findBody(String name) {
		Body body = bodies.get(name);
		if (body == null) {
			// The fallback scans every entry, so among several case variants the first one in
			// iteration order wins.
			for (ObjectMap.Entry<String, Body> e : bodies) if (e.key.equalsIgnoreCase(name)) return e.value;
		}
		return body;
	}

	/**
	 * These overloads fix T, so PropertyUtils converts to float, int, boolean or String by the
	 * default passed.
	 */
	private static float get(MapProperties p, String key, float value) {
		return PropertyUtils.getProperty(p, key, value);
	}

	private static int get(MapProperties p, String key, int value) {
		return PropertyUtils.getProperty(p, key, value);
	}

	private static boolean get(MapProperties p, String key, boolean value) {
		return PropertyUtils.getProperty(p, key, value);
	}

	private static String get(MapProperties p, String key, String value) {
		return PropertyUtils.getProperty(p, key, value);
	}
}
