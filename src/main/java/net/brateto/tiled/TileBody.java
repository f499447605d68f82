/*
 * Binds map objects to physics bodies and runs their per-frame life: culling, drawing,
 * contact-driven effects and breaking. Each instance is built from a tile, a body or both,
 * together with its map properties. The load* methods then link it to named joints, lights,
 * particle effects, bodies and water surfaces. Static lists are shared by every instance: register
 * fills allObjects, resetAll sorts the drawable ones by layer into activeObjects, updateVisibility
 * culls them each frame into visibleObjects, and drawAll renders that list. updateAll advances
 * water, spark bodies, explosion lights and the destroy queue. onContact reacts to a touch with
 * another body and may queue a break, which updateAll carries out once the object's timer runs
 * out.
 */
package net.brateto.tiled;

import box2dLight.Light;
import box2dLight.RayHandler;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.maps.MapProperties;
import com.badlogic.gdx.maps.tiled.TiledMapTile;
import com.badlogic.gdx.maps.tiled.tiles.StaticTiledMapTile;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.BodyDef.BodyType;
import com.badlogic.gdx.physics.box2d.ChainShape;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.Contact;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.Joint;
import com.badlogic.gdx.physics.box2d.JointDef.JointType;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.physics.box2d.joints.PrismaticJoint;
import com.badlogic.gdx.physics.box2d.joints.RevoluteJoint;
import com.badlogic.gdx.physics.box2d.joints.WheelJoint;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ObjectMap;
import com.badlogic.gdx.utils.TimeUtils;

import net.brateto.hardbike.GameScreen;
import net.brateto.util.Transformer;
import net.brateto.util.physics.contact.BodyBounds;
import net.brateto.water.surface.WaterSurface;

import java.util.Random;

public final class TileBody {
   /**
    * Set when an explosion light is switched on in updateAll, and cleared once lightTimer runs out
    * while no sparks are active.
    */
   public static boolean lightsActive;
   /**
    * Water shader shared by all water surfaces. enableFluid creates it lazily, drawAll binds it
    * for each visible water mesh, and disposeAll frees it.
    */
   public static ShaderProgram shader;
   /**
    * Pool of spark bodies. spawnSparks creates them, and updateAll switches them off rather than
    * destroying them, so later explosions can reuse them.
    */
   static Array<Body> sparkBodies;
   /**
    * Shared list of running particle effects, updated and pruned in updateVisibility and drawn in
    * drawAll. It is created lazily, so every user checks it for null first.
    */
   static Array<ParticleEffect> effects;
   /**
    * Scratch reference used by the loops in updateVisibility and drawAll. Its value means nothing
    * between calls.
    */
   private static TileBody current;
   /**
    * The simulation rectangle last passed to updateVisibility. updateAll hands it to each active
    * water surface, so water sees the view of the most recent visibility pass.
    */
   private static float viewLeft;
   private static float viewBottom;
   private static float viewRight;
   private static float viewTop;
   /**
    * Created on first use and shared by every spark. Position and velocity are overwritten for
    * each new spark body.
    */
   private static BodyDef sparkBodyDef;
   /**
    * Shared spark fixture definition. Density is rewritten per explosion, and its circle shape is
    * disposed in disposeAll.
    */
   private static FixtureDef sparkFixtureDef;
   /**
    * Highest and lowest draw layer over allObjects, recomputed by resetAll. minLayer starts at 0
    * there and layers are clamped to 0 or above, so in practice it stays 0.
    */
   public static int maxLayer;
   public static int minLayer;
   /**
    * Default converter from a body's user data to its TileBody. fromBody goes through the current
    * resolver.
    */
   public static final Transformer<TileBody, Object> RESOLVER = new SCastFunction();
   private static Transformer<TileBody, Object> resolver = RESOLVER;
   /**
    * Shared scratch vector, overwritten by updateVisibility and onContact. Do not keep a reference
    * to it across calls.
    */
   private static Vector2 tmpPos = new Vector2(0.0F, 0.0F);
   /**
    * Receives the world's bodies in resetAll.
    */
   private static Array<Body> tmpBodies = new Array<>(0);
   /**
    * Drawable objects in ascending layer order, built by resetAll. updateVisibility removes
    * destroyed ones as it meets them.
    */
   private static Array<TileBody> activeObjects = new Array<>(0);
   /**
    * Objects to draw this frame, valid only up to visibleCount. resetAll grows the array to the
    * number of drawable objects plus group children, so updateVisibility can fill it without a
    * size check.
    */
   private static TileBody[] visibleObjects = new TileBody[500];
   private static int visibleCount = 0;
   /**
    * Every water surface owned by a registered object. resetAll rebuilds it and disposeAll
    * disposes each one.
    */
   static Array<WaterSurface> fluids = new Array<>(0);
   /**
    * Seconds that explosion lights stay lit after the last spark stops. It is reset to 0.3 each
    * time sparks finish.
    */
   static float lightTimer = 0.3F;
   /**
    * Explosion lights that are currently switched on. All of them are switched off together when
    * lightTimer expires.
    */
   static Array<Light> lights = new Array<>(false, 2);
   /**
    * True while at least one spark body may still be active. spawnSparks sets it and updateAll
    * clears it.
    */
   public static boolean sparkActive = false;
   /**
    * Overwritten with the exploding object's slowEffectFactor each time a spark explosion fires.
    */
   public static float slowFactor = 20.0F;
   /**
    * Scratch list used by resetAll when reordering a group's children by layer.
    */
   static Array<TileBody> tmpChildren = new Array<>(false, 0);
   /**
    * Objects whose break has been triggered. updateAll counts down their timers and then breaks
    * them.
    */
   static Array<TileBody> destroyQueue = new Array<>(false, 16);
   /**
    * Water surfaces whose owners lie inside the simulation rectangle this frame. updateVisibility
    * rebuilds it and updateAll updates only these.
    */
   static Array<WaterSurface> activeFluids = new Array<>(false, 2);
   /**
    * Every registered object, drawable or not. It is the source list for resetAll and findParent.
    */
   static Array<TileBody> allObjects = new Array<>();
   /**
    * Sound sink. While it is null, soundExists reports every sound as missing and playSound does
    * nothing.
    */
   public static GameScreen soundPlayer = null;
   /**
    * Speed and target that onContact passes to fluid.driveTo when a contact is allowed by
    * fluidLayers.
    */
   float fluidDriveSpeed;
   float fluidDriveTarget;
   /**
    * Contact bits allowed to drive the linked water. Null means any contact drives it.
    */
   int[] fluidLayers;
   /**
    * Lights switched by contacts, parallel to lightModes and indexed like the names in the map
    * property. Entries stay null for names that were not found.
    */
   private Light[] lightArray;
   private ToggleState[] lightModes;
   /**
    * Set only when a valid ambient level is configured. onContact then applies ambientLight
    * through it.
    */
   private RayHandler rayHandler;
   /**
    * Particle effects controlled by contacts. particleModes, particleSpeeds and particleScales
    * share the same index.
    */
   private ParticleEffect[] particleArray;
   private ContactAction[] particleModes;
   private float[] particleSpeeds;
   private float[] particleScales;
   /**
    * When non-null, updateRegion switches the drawn region to this tile.
    */
   private TiledMapTile tileOverride;
   /**
    * Objects acted on by contacts, parallel to bodyActions. bodyTriggers holds the contact bits
    * that fire them, and null means any bit.
    */
   TileBody[] bodyArray;
   EmitterAction[] bodyActions;
   int[] bodyTriggers;
   /**
    * Contact bits that play the impact sound. Null means any bit plays it.
    */
   private short[] soundFilter;
   /**
    * Seconds passed to playSound as its range, which is converted to milliseconds there.
    */
   private float soundPeriod;
   private float soundExpPeriod;
   private float soundDestroyPeriod;
   /**
    * Timestamps in milliseconds of the last joint, light and particle trigger. Each rate-limits
    * its section of onContact against the matching interval.
    */
   private long lastJointMillis;
   private long lastLightMillis;
   private long lastParticleMillis;
   /**
    * Body-local attach points and rotate flags, parallel to attachedParticles.
    */
   private Array<Vector2> attachPoints;
   private Array<Boolean> attachFlips;
   /**
    * When true, any contact bit triggers the joints, and jointTrigger and jointTriggers are
    * ignored.
    */
   private boolean allJoints;
   private boolean breakable;
   /**
    * Minimum relative speed at the first contact point that breaks the object.
    */
   private float breakSpeed;
   /**
    * Countdown in seconds, run by updateAll once the object is queued. breakTime keeps the full
    * length, used to restore the timer in reset and to compute breakAlpha.
    */
   private float breakTimer;
   private float breakTime;
   /**
    * Lowest alpha used while fading before a break. loadBodyConfig clamps it to between 0.2 and 1.
    */
   private float minBreakAlpha;
   /**
    * Contact bits allowed to break the object. Null means any bit can.
    */
   private int[] contactFilter;
   /**
    * Particle effect and light placed at the break point when the object breaks.
    */
   private ParticleEffect explosion;
   private Light explosionLight;
   /**
    * Joints driven by contacts, parallel to jointModes. Only jointCount leading entries are used.
    */
   public Joint[] joints;
   public MotorMode[] jointModes;
   public boolean dustEnabled = false;
   public boolean hasJoints = false;
   /**
    * Single trigger bit used when jointTriggers is null and allJoints is false.
    */
   private int jointTrigger = 0;
   private int[] jointTriggers = null;
   public int jointCount = 0;
   /**
    * jointFlips counts triggered rounds. Inversions stop once it reaches jointFlipLimit, and a
    * limit of zero or less means no limit.
    */
   private int jointFlips = 0;
   private int jointFlipLimit = -1;
   /**
    * Minimum gap in milliseconds between two triggers of the same kind.
    */
   private int jointInterval = 0;
   private int lightInterval = 0;
   private int particleInterval = 0;
   public boolean hasLights = false;
   private int lightTrigger = 0;
   private int[] lightTriggers = null;
   private int lightCount = 0;
   /**
    * Ambient level applied on a light trigger. Only values from 0 to 1 are used, and the default
    * of -1 turns the feature off.
    */
   private float ambientLight = -1.0F;
   public boolean hasParticles = false;
   private int particleTrigger = 0;
   private int[] particleTriggers = null;
   private int particleCount = 0;
   /**
    * Point in body-local coordinates that the sprite is centred on. It is turned into world
    * coordinates through the body each frame.
    */
   private Vector2 localCenter = new Vector2(0.0F, 0.0F);
   /**
    * When true, culling and getWorldPos use the cached lastPos instead of asking the body for its
    * position.
    */
   private boolean isStaticBody = false;
   /**
    * worldPos is the position from setup or the last sync. lastPos is where the sprite is drawn
    * and is refreshed only while the object is on screen.
    */
   private Vector2 worldPos = new Vector2(0.0F, 0.0F);
   private Vector2 lastPos = new Vector2(0.0F, 0.0F);
   /**
    * Draw layer, never negative. resetAll orders drawing by it.
    */
   int layer = 0;
   /**
    * Draw scale on each axis. drawAll negates it when the matching flip flag is set.
    */
   public float scaleX = 1.0F;
   private float scaleY = 1.0F;
   public float dustMaxAlpha = 1.0F;
   public float dustMaxSpeed = 10.0F;
   /**
    * World units per texture pixel, applied to region sizes and offsets.
    */
   float baseScale = 1.0F;
   /**
    * Amount added to destroyedCount when the object breaks. updateVisibility returns it once the
    * destroyed object leaves the active list.
    */
   private int coinCount = 0;
   /**
    * Spark explosion settings: spark count, total density, launch speed, slow factor and travel
    * range.
    */
   private float sparkMax = 20.0F;
   private float sparkDensity = 10.0F;
   private float sparkForce = 125.0F;
   private float slowEffectFactor = 4.0F;
   private float sparkRadius = 1.0F;
   /**
    * Non-null only for group objects, which have no body of their own. Their children are culled
    * and drawn in their place.
    */
   private Array<TileBody> children = null;
   /**
    * Records whether the group last switched its children's bodies on, so updateVisibility toggles
    * them only when the group enters or leaves view.
    */
   boolean childrenActive = true;
   /**
    * True when the children span more than one layer. resetAll then reorders them by layer.
    */
   boolean hasLayerRange = false;
   int minChildLayer = Integer.MAX_VALUE;
   int maxChildLayer = Integer.MIN_VALUE;
   /**
    * Number of non-sensor contacts that are allowed without breaking the object.
    */
   private int collideIgnoredCount = 1;
   private String soundName = null;
   private String soundExpName = null;
   private String soundDestroyName = null;
   private float soundMaxAtSpeed = 6.0F;
   /**
    * Water surface owned by another object that contacts on this one drive. fluidBody below is the
    * surface this object owns itself.
    */
   WaterSurface fluid = null;
   private WaterSurface fluidBody = null;
   private Array<ParticleEffect> attachedParticles = null;
   private boolean allLights = false;
   private boolean allParticles = false;
   /**
    * destroyQueued is set when a break is triggered. destroyed is set when updateAll actually
    * breaks the object.
    */
   private boolean destroyQueued = false;
   private float breakAlpha = 1.0F;
   /**
    * Non-sensor contacts counted so far, compared with collideIgnoredCount.
    */
   private int contactCount = 0;
   private int destroyedCount = 0;
   private boolean sparkEnabled = false;
   private boolean destroyed = false;
   /**
    * Rate limit for body control: last trigger time, target count and interval in milliseconds.
    */
   long lastBodyMillis = 0L;
   int bodyControlCount = 0;
   boolean hasBodyControl = false;
   int bodyControlInterval = 50;
   /**
    * When true, updateVisibility never parks the body while it is off screen.
    */
   boolean alwaysSimulate;
   private Body body;
   private String name;
   private MapProperties mapProps;
   private boolean flipXFlag;
   private boolean flipYFlag;
   private TiledMapTile animTile;
   private TextureAtlas.AtlasRegion region;
   /**
    * spriteWidth and spriteHeight are the untrimmed frame size in world units. drawWidth and
    * drawHeight are the size of the packed region actually drawn.
    */
   float spriteWidth;
   float spriteHeight;
   float drawWidth;
   float drawHeight;
   /**
    * Trim offset of the packed region in world units. It shifts the drawn quad inside the full
    * sprite frame.
    */
   private float drawOffsetX;
   private float drawOffsetY;
   /**
    * Rotation origin relative to the quad's corner, chosen so that rotation turns about the centre
    * of the full sprite.
    */
   private float originX;
   private float originY;
   /**
    * Extents of the object in local space, used to place localCenter.
    */
   float boundRight;
   float boundLeft;
   float boundTop;
   float boundBottom;
   /**
    * Half diagonal of the scaled draw box. Culling treats the object as a circle of this radius.
    */
   public float radius;
   private float angle;
   /**
    * When true, an off-screen body is put to sleep instead of being deactivated.
    */
   private boolean keepAwake;
   private TiledMapTile tile;
   private TiledMapTile dustTile;
   private MapProperties props;
   private MapKeys keys;
   private boolean useBodyBounds;
   private int defaultLayer;
   public boolean isHumanCollide;
   /**
    * Region used for dust particles. animated is set when the dust tile is animated, and
    * pickTileRegion then picks a random frame.
    */
   public TextureRegion textureRegion;
   private AnimatedTile animated;
   public float dustThreshold;
   public int dustMax;
   public float dustSizeMin;
   public float dustSizeMax;
   public float dustSizeFactor;
   public float dustGravity;
   public boolean dustIsSmoke;
   public float dustDamping;
   public float dustLiveTime;
   /**
    * Body state captured at construction and restored by reset.
    */
   private boolean wasActive;
   private boolean wasAwake;

   /**
    * Builds a group object with no body and an empty child list. setState and includeCircle give
    * it a position and radius, and addChild or addChildren fill it.
    */
   public TileBody(String name) {
      this.children = new Array<>();
      this.alwaysSimulate = true;
      this.isStaticBody = true;
      this.body = null;
      this.childrenActive = false;
      this.name = name;
      this.hasLayerRange = false;
   }

   /**
    * Builds a drawable without a body, placed by the map position, rotation and scale properties
    * and drawn as a static sprite.
    */
   public TileBody(String name, TiledMapTile tile, MapProperties props, MapKeys keys, float scale, boolean flipX, boolean flipY) {
      this.name = name;
      this.mapProps = props;
      this.children = null;
      this.baseScale = scale;
      this.flipXFlag = flipX;
      this.flipYFlag = flipY;
      // Any tile that is not a plain static tile is treated as animated, and drawAll fetches its
      // current frame each time it draws.
      if (!(tile instanceof StaticTiledMapTile)) {
         this.animTile = tile;
      } else {
         this.animTile = null;
      }

      this.region = (TextureAtlas.AtlasRegion)tile.getTextureRegion();
      // Original sizes include the whitespace trimmed away when the atlas was packed. Region sizes
      // are the packed part only.
      this.spriteWidth = this.region.originalWidth * scale;
      this.spriteHeight = this.region.originalHeight * scale;
      this.drawWidth = this.region.getRegionWidth() * scale;
      this.drawHeight = this.region.getRegionHeight() * scale;
      // Animated frames can be trimmed differently, so the full frame size is used.
      if (this.animTile != null) {
         this.drawWidth = this.spriteWidth;
         this.drawHeight = this.spriteHeight;
      }

      this.drawOffsetX = this.region.offsetX * scale;
      this.drawOffsetY = this.region.offsetY * scale;
      // Example: sprite width 2 with trim offset 0.25 gives originX 0.75, which is the sprite
      // centre measured from the drawn quad's left edge.
      this.originX = this.spriteWidth / 2.0F - this.drawOffsetX;
      this.originY = this.spriteHeight / 2.0F - this.drawOffsetY;
      this.boundRight = this.drawWidth;
      this.boundLeft = 0.0F;
      this.boundTop = this.drawHeight;
      this.boundBottom = 0.0F;
      this.scaleX = PropertyUtils.getProperty(this.mapProps, keys.region63Name, 1.0F);
      this.scaleY = PropertyUtils.getProperty(this.mapProps, keys.region64Name, 1.0F);
      // Example: a draw box of 2 by 1.5 at scale 1 gives hypot 2.5, so the radius is 1.25.
      this.radius = (float)(Math.hypot(this.scaleX * this.drawWidth, this.scaleY * this.drawHeight) / 2.0D);
      this.localCenter.set(this.boundLeft + this.spriteWidth / 2.0F, this.boundBottom + this.spriteHeight / 2.0F);
      float rotation = PropertyUtils.getProperty(this.mapProps, keys.region61Name, 0.0F);
      this.angle = MathUtils.degreesToRadians * rotation;
      // The centre is rotated by the map rotation in degrees so it stays under the rotated sprite.
      // angle keeps the same rotation in radians for drawing.
      this.localCenter.rotate(rotation);
      float offsetX = PropertyUtils.getProperty(this.mapProps, keys.region58Name, 0.0F) * scale;
      // The world position is the map offset in world units plus the rotated centre.
      this.worldPos.set(this.localCenter.x + offsetX, PropertyUtils.getProperty(this.mapProps, keys.region59Name, 0.0F) * scale + this.localCenter.y);
      this.lastPos.set(this.worldPos);
      this.isStaticBody = true;
      this.keepAwake = true;
      this.alwaysSimulate = true;
      int layer = PropertyUtils.getProperty(this.mapProps, keys.drawLayerKey, 1);
      // Negative layers are clamped to 0.
      this.layer = layer < 0 ? 0 : layer;
   }

   /**
    * Builds an object around an existing body, taking its size from the tile or from the body's
    * fixtures. It also reads the dust, sound, simulation and break settings from the map
    * properties.
    */
   public TileBody(String name, TiledMapTile tile, TiledMapTile dustTile, Body body, MapProperties props, MapKeys keys, float scale, boolean useBodyBounds, boolean flipX, boolean flipY, int defaultLayer) {
      this.tile = tile;
      this.name = name;
      this.dustTile = dustTile;
      this.props = props;
      this.keys = keys;
      this.baseScale = scale;
      this.useBodyBounds = useBodyBounds;
      this.defaultLayer = defaultLayer;
      this.isHumanCollide = PropertyUtils.getProperty(props, keys.isHumanCollideKey, false);
      this.name = name;
      this.children = null;
      this.dustEnabled = PropertyUtils.getProperty(props, keys.dustEnableKey, false);
      // Dust needs both the property and a dust tile. Otherwise all dust fields are left unused
      // and dust is turned off.
      if (this.dustEnabled && dustTile != null) {
         this.textureRegion = dustTile.getTextureRegion();
         if (dustTile instanceof AnimatedTile) {
            this.animated = (AnimatedTile)dustTile;
         } else {
            this.animated = null;
         }

         this.dustThreshold = PropertyUtils.getProperty(props, keys.dustThresholdKey, 0.3F);
         this.dustMax = PropertyUtils.getProperty(props, keys.dustMaxKey, 10);
         this.dustSizeMin = PropertyUtils.getProperty(props, keys.dustSizeMinKey, 0.02F);
         this.dustSizeMax = PropertyUtils.getProperty(props, keys.dustSizeMaxKey, 0.08F);
         this.dustSizeFactor = PropertyUtils.getProperty(props, keys.dustSizeFactorKey, 1.0F);
         this.dustMaxAlpha = PropertyUtils.getProperty(props, keys.dustMaxAlphaKey, 1.0F);
         this.dustGravity = PropertyUtils.getProperty(props, keys.dustGravityKey, -8.0F);
         this.dustIsSmoke = PropertyUtils.getProperty(props, keys.dustIsSmokeKey, true);
         this.dustDamping = PropertyUtils.getProperty(props, keys.dustDampingKey, 1.0F);
         this.dustLiveTime = PropertyUtils.getProperty(props, keys.dustLiveTimeKey, 0.6F);
         this.dustMaxSpeed = PropertyUtils.getProperty(props, keys.dustMaxSpeedKey, 10.0F);
      } else {
         this.textureRegion = null;
         this.animated = null;
         this.dustEnabled = false;
      }

      this.mapProps = props;
      // Sound settings are read even when the body is null. Everything below needs a body.
      this.registerSoundConfig(keys);
      this.body = body;
      if (this.body != null) {
         this.wasActive = this.body.isActive();
         this.wasAwake = this.body.isAwake();
         this.flipXFlag = flipX;
         this.flipYFlag = flipY;
         float scaleFactorX;
         float scaleFactorY;
         // Without a tile, the size and centre come from the extents of the body's fixtures and
         // region stays null. Such an object is only drawn as water or through attached particles.
         if (tile == null) {
            this.boundRight = BodyBounds.right(body);
            this.boundLeft = BodyBounds.left(body);
            this.boundTop = BodyBounds.top(body);
            this.boundBottom = BodyBounds.bottom(body);
            this.drawWidth = Math.abs(this.boundRight - this.boundLeft);
            this.drawHeight = Math.abs(this.boundTop - this.boundBottom);
            this.radius = (float)(Math.hypot(this.scaleX * this.drawWidth, this.scaleY * this.drawHeight) / 2.0D);
            this.localCenter.set(this.boundLeft + this.drawWidth / 2.0F, this.boundBottom + this.drawHeight / 2.0F);
         } else {
            if (!(tile instanceof StaticTiledMapTile)) {
               this.animTile = tile;
            } else {
               this.animTile = null;
            }

            this.region = (TextureAtlas.AtlasRegion)tile.getTextureRegion();
            this.spriteWidth = this.region.originalWidth * scale;
            this.spriteHeight = this.region.originalHeight * scale;
            // The sprite is stretched to the body's extents. Example: body width 2 with region
            // width 100 pixels gives scaleFactorX 0.02, which converts the pixel trim offset into
            // body units.
            if (useBodyBounds) {
               this.boundRight = BodyBounds.right(body);
               this.boundLeft = BodyBounds.left(body);
               this.boundTop = BodyBounds.top(body);
               this.boundBottom = BodyBounds.bottom(body);
               this.drawWidth = Math.abs(this.boundRight - this.boundLeft);
               this.drawHeight = Math.abs(this.boundTop - this.boundBottom);
               this.spriteWidth = this.drawWidth;
               this.spriteHeight = this.drawHeight;
               scaleFactorX = this.drawWidth / this.region.getRegionWidth();
               scaleFactorY = this.drawHeight / this.region.getRegionHeight();
               this.drawOffsetX = scaleFactorX * (this.region.offsetX * scale);
               this.drawOffsetY = this.region.offsetY * scale * scaleFactorY;
               this.originX = this.drawWidth / 2.0F - this.drawOffsetX;
               this.originY = this.drawHeight / 2.0F - this.drawOffsetY;
               this.scaleX = PropertyUtils.getProperty(this.mapProps, keys.zoomWKey, 1.15F);
               this.scaleY = PropertyUtils.getProperty(this.mapProps, keys.zoomHKey, 1.15F);
               this.radius = (float)(Math.hypot(this.scaleX * this.drawWidth, this.scaleY * this.drawHeight) / 2.0D);
               // Example: a region trimmed to 80 of 100 original pixels gives 0.8, which shrinks
               // the scale so the trimmed quad still fills the body.
               float regionScaleX = (float)this.region.getRegionWidth() / (float)this.region.originalWidth;
               float regionScaleY = (float)this.region.getRegionHeight() / (float)this.region.originalHeight;
               this.scaleX = regionScaleX * this.scaleX;
               this.scaleY *= regionScaleY;
               this.localCenter.set(this.boundLeft + this.drawWidth / 2.0F, this.boundBottom + this.drawHeight / 2.0F);
            } else {
               this.drawWidth = this.region.getRegionWidth() * scale;
               this.drawHeight = this.region.getRegionHeight() * scale;
               if (this.animTile != null) {
                  this.drawWidth = this.spriteWidth;
                  this.drawHeight = this.spriteHeight;
               }

               this.drawOffsetX = this.region.offsetX * scale;
               this.drawOffsetY = this.region.offsetY * scale;
               this.originX = this.spriteWidth / 2.0F - this.drawOffsetX;
               this.originY = this.spriteHeight / 2.0F - this.drawOffsetY;
               this.boundRight = this.drawWidth;
               this.boundLeft = 0.0F;
               this.boundTop = this.drawHeight;
               this.boundBottom = 0.0F;
               this.scaleX = PropertyUtils.getProperty(this.mapProps, keys.region63Name, 1.0F);
               this.scaleY = PropertyUtils.getProperty(this.mapProps, keys.region64Name, 1.0F);
               this.radius = (float)(Math.hypot(this.scaleX * this.drawWidth, this.scaleY * this.drawHeight) / 2.0D);
               this.localCenter.set(this.boundLeft + this.spriteWidth / 2.0F, this.boundBottom + this.spriteHeight / 2.0F);
            }
         }

         // The centre is placed through the body's current transform, so it follows wherever the
         // body was created.
         this.worldPos.set(body.getWorldPoint(this.localCenter));
         this.lastPos.set(this.worldPos);
         this.angle = body.getAngle();
         // Static bodies do not move, so their cached position is reused instead of being re-read
         // every frame.
         if (body.getType() == BodyType.StaticBody) {
            this.isStaticBody = true;
         } else {
            this.isStaticBody = false;
         }

         this.keepAwake = PropertyUtils.getProperty(this.mapProps, keys.keepActiveKey, false);
         // The body is never parked when off screen. Static bodies always get it.
         this.alwaysSimulate = PropertyUtils.getProperty(this.mapProps, keys.alwaysSimulateKey, false);
         if (this.isStaticBody) {
            this.alwaysSimulate = true;
         }

         int layer = PropertyUtils.getProperty(this.mapProps, keys.drawLayerKey, defaultLayer);
         this.layer = layer < 0 ? 0 : layer;
         // Break and spark settings exist only for objects with a body.
         this.loadBodyConfig(keys);
      }

   }

   /**
    * Places a group object and sizes its culling circle to the half diagonal. Example: half sizes
    * 3 and 4 give radius 5. It does nothing for non-group objects.
    */
   public final void setState(float x, float y, float halfWidth, float halfHeight, int layer) {
      if (this.children != null) {
         this.lastPos.set(x, y);
         this.worldPos.set(x, y);
         this.radius = (float)Math.hypot(halfWidth, halfHeight);
         this.layer = Math.max(layer, 0);
      }

   }

   /**
    * Grows the group's circle to cover another circle, using the larger half extent of the
    * combined box.
    * Example: (0,0) r1 plus (3,0) r1 gives centre (1.5,0), r 2.5.
    */
   public final void includeCircle(float x, float y, float halfWidth, float halfHeight) {
      if (this.children != null) {
         float circleRadius = (float)Math.hypot(halfWidth, halfHeight);
         float minX = this.worldPos.x - this.radius;
         float minY = this.worldPos.y - this.radius;
         float maxX = this.radius + this.worldPos.x;
         float maxY = this.worldPos.y + this.radius;
         if (x - circleRadius < minX) {
            minX = x - circleRadius;
         }

         if (y - circleRadius < minY) {
            minY = y - circleRadius;
         }

         if (x + circleRadius > maxX) {
            maxX = x + circleRadius;
         }

         if (y + circleRadius > maxY) {
            maxY = y + circleRadius;
         }

         float newWorldX = (minX + maxX) / 2.0F;
         float newWorldY = (maxY + minY) / 2.0F;
         this.radius = Math.max(maxX - minX, maxY - minY) / 2.0F;
         this.lastPos.set(newWorldX, newWorldY);
         this.worldPos.set(newWorldX, newWorldY);
      }

   }

   public final Array<TileBody> getChildren() {
      return this.children;
   }

   public final String getName() {
      return this.name;
   }

   /**
    * Merges the layer range of the new children into the group's. An empty list leaves the range
    * as it was. The group's own layer is raised to the highest child layer, so resetAll places it
    * with its topmost child.
    */
   public final void addChildren(Array<TileBody> newChildren) {
      this.children.addAll(newChildren);
      int min = Integer.MAX_VALUE;
      int max = Integer.MIN_VALUE;

      for(TileBody child : newChildren) {
         min = Math.min(min, child.layer);
         max = Math.max(max, child.layer);
      }

      this.minChildLayer = Math.min(min, this.minChildLayer);
      this.maxChildLayer = Math.max(max, this.maxChildLayer);
      this.hasLayerRange = this.minChildLayer != this.maxChildLayer;
      this.layer = Math.max(this.layer, this.maxChildLayer);
   }

   /**
    * Same bookkeeping as addChildren for a single child.
    */
   public final void addChild(TileBody child) {
      this.minChildLayer = Math.min(child.layer, this.minChildLayer);
      this.maxChildLayer = Math.max(child.layer, this.maxChildLayer);
      this.hasLayerRange = this.minChildLayer != this.maxChildLayer;
      this.children.add(child);
      this.layer = Math.max(this.layer, this.maxChildLayer);
   }

   /**
    * Freezes the sprite on one region and clears animTile, so drawAll stops swapping frames. With
    * tileOverride it uses that tile's region; otherwise an animated tile settles on its last
    * frame.
    */
   public final void updateRegion() {
      if (this.tileOverride != null) {
         if (this.tileOverride instanceof AnimatedTile) {
            this.animTile = this.tileOverride;
         } else {
            this.region = (TextureAtlas.AtlasRegion)this.tileOverride.getTextureRegion();
         }

         // Sizes and trim offsets are recomputed for the new region. The sprite size and centre
         // are kept, so the object does not move.
         this.drawWidth = this.baseScale * this.region.getRegionWidth();
         this.drawHeight = this.baseScale * this.region.getRegionHeight();
         this.drawOffsetX = this.baseScale * this.region.offsetX;
         this.drawOffsetY = this.baseScale * this.region.offsetY;
         this.originX = this.spriteWidth / 2.0F - this.drawOffsetX;
         this.originY = this.spriteHeight / 2.0F - this.drawOffsetY;
         this.animTile = null;
      } else if (this.animTile != null && this.animTile instanceof AnimatedTile) {
         AnimatedTile animationTile = (AnimatedTile)this.animTile;
         this.region = (TextureAtlas.AtlasRegion)animationTile.getFrames()[animationTile.getFrames().length - 1].getTextureRegion();
         this.drawWidth = this.baseScale * this.region.getRegionWidth();
         this.drawHeight = this.baseScale * this.region.getRegionHeight();
         this.drawOffsetX = this.baseScale * this.region.offsetX;
         this.drawOffsetY = this.baseScale * this.region.offsetY;
         this.originX = this.spriteWidth / 2.0F - this.drawOffsetX;
         this.originY = this.spriteHeight / 2.0F - this.drawOffsetY;
         this.animTile = null;
      }

   }

   /**
    * The hash code makes each copy's name distinct. invertFlipX inverts the source's flip.
    */
   public TileBody(TileBody source, Body body, boolean invertFlipX) {
      this(source.name + body.hashCode(), source.tile, source.dustTile, body, source.props, source.keys, source.baseScale, source.useBodyBounds, invertFlipX ? !source.flipXFlag : source.flipXFlag, source.flipYFlag, source.defaultLayer);
   }

   /**
    * Reads the break settings. Only called when the body is non-null.
    */
   private void loadBodyConfig(MapKeys keys) {
      this.breakable = PropertyUtils.getProperty(this.mapProps, keys.destroyableKey, false);
      this.collideIgnoredCount = PropertyUtils.getProperty(this.mapProps, keys.collideIgnoredKey, 1);
      this.breakSpeed = PropertyUtils.getProperty(this.mapProps, keys.destroyVelocityKey, 4.0F);
      this.breakTimer = PropertyUtils.getProperty(this.mapProps, keys.destroyTimeKey, 0.5F);
      // breakTime keeps the configured duration so reset can restore breakTimer and updateAll can
      // compute the fade.
      this.breakTime = this.breakTimer;
      this.minBreakAlpha = PropertyUtils.getProperty(this.mapProps, keys.destroyAlphaKey, 0.2F);
      this.minBreakAlpha = MathUtils.clamp(this.minBreakAlpha, 0.2F, 1.0F);
      this.coinCount = PropertyUtils.getProperty(this.mapProps, keys.coinKey, 0);
      // objects carrying a count are breakable unless the map says otherwise
      if (this.coinCount > 0 && !this.mapProps.containsKey(keys.destroyableKey)) {
         this.breakable = true;
         // A static object with a count breaks on the first updateAll after it is queued, because
         // its timer is zero.
         if (this.isStaticBody) {
            this.breakTimer = 0.0F;
            this.breakTime = 0.0F;
         }
      }
      if (this.breakable) {
         this.contactFilter = null;
         String breakWithStr = PropertyUtils.getProperty(this.mapProps, keys.ctdWithKey, "all");
         String[] tmpBreakWith;
         // A list such as "1,4" becomes the filter {1, 4}. A non-numeric entry makes
         // Integer.parseInt throw.
         if (!breakWithStr.equals(keys.allKey) && (tmpBreakWith = breakWithStr.split(",")).length > 0) {
            this.contactFilter = new int[tmpBreakWith.length];
            for (int i = 0; i < tmpBreakWith.length; i++) {
               String str = tmpBreakWith[i];
               this.contactFilter[i] = Integer.parseInt(str);
            }
         } else {
            this.contactFilter = null;
         }
         // Spark settings are read only when the object explodes into sparks.
         this.sparkEnabled = PropertyUtils.getProperty(this.mapProps, keys.ctdExplodeKey, false);
         if (this.sparkEnabled) {
            this.sparkMax = PropertyUtils.getProperty(this.mapProps, keys.ctdExplodeRaysKey, 20.0F);
            this.sparkForce = PropertyUtils.getProperty(this.mapProps, keys.ctdExplodePowerKey, 125.0F);
            this.sparkRadius = PropertyUtils.getProperty(this.mapProps, keys.ctdExplodeRangeKey, 1.5F);
            this.sparkDensity = PropertyUtils.getProperty(this.mapProps, keys.ctdExplodeDensityKey, 20.0F);
            this.slowEffectFactor = PropertyUtils.getProperty(this.mapProps, keys.slowEffectFactorKey, 4.0F);
         }
      }
   }

   /**
    * A sound counts as present only when a player is set and loading it returns non-null.
    */
   private static boolean soundExists(String name) { return name != null && soundPlayer != null && soundPlayer.loadSound(name) != null; }

   /**
    * range is given in seconds and passed on in milliseconds. Example: 0.3 becomes 300. A null
    * name or a missing player skips the call.
    */
   private static void playSound(String name, float volume, Vector2 pos, float range) { if (name != null) if (soundPlayer != null) soundPlayer.playSound(name, volume, pos, (long)(range * 1000.0F)); }

   /**
    * Reads the sound names and their periods. Names that fail to load are cleared, so onContact
    * only has to check for null.
    */
   private void registerSoundConfig(MapKeys keys) {
      this.soundName = PropertyUtils.getProperty(this.mapProps, keys.soundNameKey, null);
      this.soundPeriod = PropertyUtils.getProperty(this.mapProps, keys.soundPeriodKey, 1.0F);

      this.soundExpName = PropertyUtils.getProperty(this.mapProps, keys.soundExpNameKey, null);
      this.soundExpPeriod = PropertyUtils.getProperty(this.mapProps, keys.soundExpPeriodKey, 0.2F);

      this.soundDestroyName = PropertyUtils.getProperty(this.mapProps, keys.soundDestroyNameKey, null);
      this.soundDestroyPeriod = PropertyUtils.getProperty(this.mapProps, keys.soundDestroyPeriodKey, 0.3F);
      this.soundMaxAtSpeed = PropertyUtils.getProperty(this.mapProps, keys.soundMaxAtSpeedKey, 10.0F);

      if (!soundExists(this.soundName)) this.soundName = null;
      if (!soundExists(this.soundExpName)) this.soundExpName = null;
      if (!soundExists(this.soundDestroyName)) this.soundDestroyName = null;

      // Parsed the same way as the break filter, but into shorts. "all" leaves the filter null,
      // meaning any contact bit plays.
      String soundWithStr = PropertyUtils.getProperty(this.mapProps, keys.soundWithKey, "all");
      String[] tmpSoundWith;
      if (!soundWithStr.equals(keys.allKey) && (tmpSoundWith = soundWithStr.split(",")).length > 0) {
         this.soundFilter = new short[tmpSoundWith.length];
         for (int i = 0; i < tmpSoundWith.length; i++) {
            String str = tmpSoundWith[i];
            this.soundFilter[i] = Short.parseShort(str);
         }
      } else {
         this.soundFilter = null;
      }
   }

   /**
    * Links this object to the water surface owned by the named body. Contacts on this object then
    * drive that surface through fluid.driveTo.
    */
   public final void loadBodyAttachment(MapKeys keys, ObjectMap<String, Body> loadedBodies) {
      String attachToName = PropertyUtils.getProperty(this.mapProps, keys.ctwNameKey, "");
      if (attachToName != null) {
         TileBody tiledBody = fromBody(loadedBodies.get(attachToName));
         if (tiledBody != null) {
            if (tiledBody.fluidBody == null) {
               this.fluid = null;
            } else {
               // The water owner is marked non-static, so culling and getWorldPos read its moving
               // body instead of a cached point.
               tiledBody.isStaticBody = false;
               this.fluid = tiledBody.fluidBody;
               // The drive speed defaults to the surface's current level.
               this.fluidDriveSpeed = PropertyUtils.getProperty(this.mapProps, keys.ctwSpeedKey, this.fluid.getSurfaceLevel());
               this.fluidDriveTarget = PropertyUtils.getProperty(this.mapProps, keys.ctwTargetKey, 0.0F);
               String withStr = PropertyUtils.getProperty(this.mapProps, keys.ctwWithKey, keys.allKey);
               if (withStr.equals(keys.allKey)) {
                  this.fluidLayers = null;
               } else {
                  String[] layersStr = withStr.split(",");
                  if (layersStr.length > 0) {
                     this.fluidLayers = new int[layersStr.length];

                     for(int i = 0; i < layersStr.length; ++i) {
                        this.fluidLayers[i] = Integer.parseInt(layersStr[i]);
                     }
                  } else {
                     this.fluidLayers = null;
                  }
               }
            }
         }
      }

   }

   /**
    * Reads the joints driven by contacts, their per-joint modes, the trigger bits, the flip limit
    * and the interval. Joint names that are not found leave null slots.
    */
   public final void loadJointControl(MapKeys keys, ObjectMap<String, Joint> loadedJoints) {
      String jointNameStr = PropertyUtils.getProperty(this.mapProps, keys.ctjNameKey, "");
      String[] jointNames = null;
      if (!jointNameStr.equals("")) {
         jointNames = jointNameStr.split(",");
         this.jointCount = jointNames.length;
      } else {
         this.jointCount = 0;
      }

      this.hasJoints = this.jointCount > 0;
      if (this.hasJoints) {
         this.joints = new Joint[this.jointCount];
         this.jointModes = new MotorMode[this.jointCount];
         this.jointFlips = 0;
         this.jointFlipLimit = PropertyUtils.getProperty(this.mapProps, keys.ctjMaxNoKey, -1);
         String triggerStr = PropertyUtils.getProperty(this.mapProps, keys.ctjWithKey, "0");
         if (triggerStr.equals(keys.allKey)) {
            this.allJoints = true;
         } else {
            String[] triggerStrings;
            // A list with more than one entry becomes jointTriggers. A single value is read again
            // as an int into jointTrigger.
            if ((triggerStrings = triggerStr.split(",")).length > 1) {
               this.jointTriggers = new int[triggerStrings.length];

               for(int i = 0; i < triggerStrings.length; ++i) {
                  String str = triggerStrings[i];
                  this.jointTriggers[i] = Integer.parseInt(str);
               }
            } else {
               this.jointTrigger = PropertyUtils.getProperty(this.mapProps, keys.ctjWithKey, 0);
               this.jointTriggers = null;
            }
         }

         this.jointInterval = PropertyUtils.getProperty(this.mapProps, keys.ctjTimeKey, 50);
         String defaultModeStr = PropertyUtils.getProperty(this.mapProps, keys.ctjTypeKey, "-1");
         String[] modeStrings = defaultModeStr.split(",");
         // Get first mode as default if available, otherwise use 0
         int defaultModeInt = modeStrings.length > 0 ? Integer.parseInt(modeStrings[0]) : 0;
         boolean hasAnyJoint = false;

         for(int i = 0; i < this.jointCount; ++i) {
            String jointName = jointNames[i];

            Joint temp = loadedJoints.get(jointName, null);
            if (temp != null) {
               this.joints[i] = temp;
               // Get mode for current index, or use default mode value
               int modeInt = i < modeStrings.length ? Integer.parseInt(modeStrings[i]) : defaultModeInt;
               this.jointModes[i] = MotorMode.fromIndex(modeInt);
               hasAnyJoint = true;
            }
         }

         // If no name resolved to a joint, joint control is turned off completely.
         if (!hasAnyJoint) {
            this.jointCount = 0;
            this.hasJoints = false;
         }

      }
   }

   /**
    * Advances the shared effects each frame, in this order: water, sparks, explosion lights,
    * destroy queue. It uses the rectangle stored by the last updateVisibility.
    */
   public static void updateAll(float delta) {
      for(WaterSurface fb : activeFluids) {
         fb.update(delta, viewLeft, viewBottom, viewRight, viewTop);
      }

      if (sparkActive) {
         boolean stillActive = false;
         if (sparkBodies != null) {
            for(int i = 0; i < sparkBodies.size; ++i) {
               Body sparkBody = sparkBodies.get(i);
               if (sparkBody == null) {
                  // Null entries are dropped and the index steps back, so the next entry is not
                  // skipped.
                  sparkBodies.removeIndex(i);
                  --i;
               } else if (sparkBody.isActive()) {
                  boolean expired = false;
                  Object data = sparkBody.getUserData();
                  Vector2 sparkPos = sparkBody.getPosition();
                  // user data holds the spawn point (x, y) and the travel range (z)
                  if (data != null && data instanceof Vector3) {
                     Vector3 expiredData = (Vector3)data;
                     // A spark that has travelled its range from its spawn point is switched off.
                     if (sparkPos.dst(expiredData.x, expiredData.y) >= expiredData.z) {
                        expired = true;
                     }
                  }

                  if (expired) {
                     sparkBody.setActive(false);
                     stillActive = true;
                  } else {
                     // len2 below 100 means a speed below 10, so slowed sparks are switched off
                     // and left in the pool.
                     float velocity = sparkBody.getLinearVelocity().len2();
                     if (velocity < 100.0F) {
                        sparkBody.setActive(false);
                     }

                     stillActive = true;
                  }
               }
            }
         }

         sparkActive = stillActive;
         if (!stillActive) lightTimer = 0.3F;
      }

      // Explosion lights stay lit for lightTimer seconds after the sparks end, and then all of
      // them go off together.
      if (lightsActive && !sparkActive) {
         lightTimer -= delta;
         if (lightTimer <= 0.0F) {
            for(Light l : lights) {
               l.setActive(false);
            }

            lights.clear();
            lightsActive = false;
         }
      }

      if (destroyQueue.size > 0) {
         // The queue is walked backwards so that removeIndex does not shift entries that have not
         // been visited yet.
         for(int i = destroyQueue.size - 1; i >= 0; --i) {
            TileBody temp = destroyQueue.get(i);
            boolean remove = true;
            // Entries that are not breakable, not queued or already destroyed are simply dropped.
            if (temp.breakable && temp.destroyQueued && !temp.destroyed) {
               temp.breakTimer -= delta;
               if (temp.breakTimer <= 0.0F) {
                  // A broken object's body stops simulating but is not destroyed, which lets reset
                  // bring it back.
                  temp.body.setAwake(false);
                  temp.body.setActive(false);
                  if (temp.coinCount > 0) {
                     temp.destroyedCount += temp.coinCount;
                  }

                  // Static objects use their sprite centre, other objects their body's centre of
                  // mass.
                  Vector2 pos = temp.isStaticBody ? temp.body.getWorldPoint(temp.localCenter) : temp.body.getWorldCenter();
                  // An exploding object plays its explosion sound without a position. A plain
                  // break plays the destroy sound at the break point.
                  if (temp.sparkEnabled) {
                     temp.spawnSparks(temp.body.getWorld(), pos);
                     playSound(temp.soundExpName, 1.0F, null, temp.soundExpPeriod);
                     slowFactor = temp.slowEffectFactor;
                  } else {
                     playSound(temp.soundDestroyName, 1.0F, pos, temp.soundDestroyPeriod);
                  }

                  // The explosion effect joins the shared list so that updateVisibility advances
                  // it and drawAll draws it.
                  if (temp.explosion != null) {
                     temp.explosion.setPosition(pos.x, pos.y);
                     temp.explosion.start();
                     if (effects == null) {
                        effects = new Array<>();
                     }

                     effects.add(temp.explosion);
                  }

                  if (temp.explosionLight != null) {
                     temp.explosionLight.setPosition(pos);
                     temp.explosionLight.setActive(true);
                     lights.add(temp.explosionLight);
                     lightsActive = true;
                  }

                  // Once destroyed, the object is removed from activeObjects by the next
                  // updateVisibility, which also hands back its count.
                  temp.destroyed = true;
                  if (temp.attachedParticles != null) {
                     for(ParticleEffect effect : temp.attachedParticles) {
                        effect.allowCompletion();
                     }
                  }
               } else if (temp.breakTime > 0.0F) {
                  // While the timer runs, breakAlpha is the fraction of time left, used as the
                  // draw alpha and never below minBreakAlpha. Example: breakTime 0.5 with 0.1 left
                  // gives 0.2.
                  temp.breakAlpha = temp.breakTimer / temp.breakTime;
                  if (temp.breakAlpha < temp.minBreakAlpha) {
                     temp.breakAlpha = temp.minBreakAlpha;
                  }

                  // Objects still fading stay in the queue for the next frame.
                  remove = false;
               }
            }

            if (remove) {
               destroyQueue.removeIndex(i);
            }
         }
      }
   }

   /**
    * Returns null for a null body. Otherwise it converts the body's user data through the current
    * resolver.
    */
   public static TileBody fromBody(Body body) {
      return body == null ? null : resolver.apply(body.getUserData());
   }

   /**
    * Culls activeObjects into visibleObjects. It uses two rectangles: the first decides which
    * bodies stay simulated, the second which objects are drawn. It also parks or wakes bodies,
    * moves attached particles and advances shared effects. Returns the counts of objects destroyed
    * since the last call. Call resetAll first so the lists are sized and ordered.
    */
   public static int updateVisibility(float left, float bottom, float right, float top, float drawLeft, float drawBottom, float drawRight, float drawTop, float delta) {
      viewLeft = left;
      viewBottom = bottom;
      viewRight = right;
      viewTop = top;
      visibleCount = 0;
      activeFluids.clear();
      int coinTotal = 0;
      for(int i = 0; i < activeObjects.size; ++i) {
         current = activeObjects.get(i);
         // Destroyed objects leave the active list here. Their pending count is added to the
         // return value once and then reset.
         if (current.destroyed) {
            TileBody temp = current;
            int tempCount = temp.destroyedCount;
            temp.destroyedCount = 0;
            activeObjects.removeIndex(i);
            --i;
            coinTotal += tempCount;
            continue;
         }
         if (current.body != null) {
            // Static bodies are culled at their cached position, and moving ones at their body's
            // current centre.
            tmpPos.set(current.isStaticBody ? current.lastPos : current.body.getWorldPoint(current.localCenter));
            // Circle against rectangle test. Example: centre x 12 with radius 1 against right edge
            // 10 gives 11 greater than 10, so the object is out.
            if (tmpPos.x + current.radius < left || tmpPos.x - current.radius > right || tmpPos.y + current.radius < bottom || tmpPos.y - current.radius > top) {
               // outside the simulated area: park bodies that need not always run
               if (!current.alwaysSimulate) {
                  if (current.keepAwake) {
                     if (current.body.isAwake()) current.body.setAwake(false);
                  } else if (current.body.isActive()) {
                     current.body.setActive(false);
                  }
               }
               continue;
            }
            // Back inside the simulation area: wake or reactivate a body that was parked.
            if (!current.alwaysSimulate) {
               if (current.keepAwake) {
                  if (!current.body.isAwake()) current.body.setAwake(true);
               } else if (!current.body.isActive()) {
                  current.body.setActive(true);
               }
            }

            TileBody temp0 = current;
            // Running attached effects follow the body's attach points each frame, and turn with
            // the body when flagged.
            if (temp0.attachedParticles != null && temp0.body != null) {
               for(int j = 0; j < temp0.attachedParticles.size; ++j) {
                  ParticleEffect effect = temp0.attachedParticles.get(j);
                  if (!effect.isFree()) {
                     Vector2 relativePos = temp0.body.getWorldPoint(temp0.attachPoints.get(j));
                     effect.setPosition(relativePos.x, relativePos.y);
                     if (temp0.attachFlips.get(j).booleanValue()) effect.rotate(MathUtils.radiansToDegrees * temp0.body.getAngle());
                  }
               }
            }
            // Water is updated whenever its owner is inside the simulation area, even if it is not
            // drawn.
            if (current.fluidBody != null) activeFluids.add(current.fluidBody);
            // Inside the simulation area but outside the drawn area: the object keeps simulating
            // but is not drawn, and lastPos keeps its old value.
            if (tmpPos.x + current.radius < drawLeft || tmpPos.x - current.radius > drawRight || tmpPos.y + current.radius < drawBottom || tmpPos.y - current.radius > drawTop) {
               continue;
            }
            current.lastPos.set(tmpPos);
            current.angle = current.body.getAngle();
         } else if (current.children != null) {
            tmpPos.set(current.lastPos);
            if (!(tmpPos.x + current.radius < left) && !(tmpPos.x - current.radius > right) && !(tmpPos.y + current.radius < bottom) && !(tmpPos.y - current.radius > top)) {
               TileBody temp0 = current;
               // Children's bodies are switched back on only when the group re-enters view, and
               // destroyed children are left off.
               if (!temp0.childrenActive) {
                  for(TileBody child : temp0.children) {
                     if (!child.destroyed && !child.body.isActive()) child.body.setActive(true);
                  }
                  temp0.childrenActive = true;
               }

               for(TileBody child : current.children) {
                  if (!child.destroyed) {
                     tmpPos.set(child.body.getWorldPoint(child.localCenter));
                     if (!(tmpPos.x + child.radius < drawLeft) && !(tmpPos.x - child.radius > drawRight) && !(tmpPos.y + child.radius < drawBottom) && !(tmpPos.y - child.radius > drawTop)) {
                        child.lastPos.set(tmpPos);
                        child.angle = child.body.getAngle();
                        visibleObjects[visibleCount] = child;
                        ++visibleCount;
                     }
                  }
               }
               continue;
            }
            // When the group leaves view, its living children's bodies are switched off once.
            TileBody temp0 = current;
            if (temp0.childrenActive) {
               for(TileBody child : temp0.children) {
                  if (!child.destroyed && child.body.isActive()) {
                     child.body.setActive(false);
                  }
               }
               temp0.childrenActive = false;
            }
            continue;
         } else {
            // A bodiless sprite is tested only against the simulation rectangle at its fixed
            // position.
            tmpPos.set(current.lastPos);
            if (tmpPos.x + current.radius < left || tmpPos.x - current.radius > right || tmpPos.y + current.radius < bottom || tmpPos.y - current.radius > top) {
               continue;
            }
         }
         // Objects are added in activeObjects order, so drawAll keeps layer order.
         visibleObjects[visibleCount] = current;
         ++visibleCount;
      }

      // Effects are walked backwards so finished ones can be removed during the loop.
      if (effects != null) {
         for(int i = effects.size - 1; i >= 0; --i) {
            ParticleEffect effect = effects.get(i);
            effect.updateIfRunning(delta);
            if (effect.isFree()) effects.removeIndex(i);
         }
      }

      return coinTotal;
   }

   /**
    * Launches up to sparkMax small bouncing bodies outward at evenly spaced angles, reusing
    * inactive pooled bodies first. Example: sparkMax 20 spaces them 18 degrees apart at speed
    * sparkForce.
    */
   private void spawnSparks(World world, Vector2 position) {
      sparkActive = true;
      if (sparkBodies == null) {
         sparkBodies = new Array<>(false, 40);
      }

      int created = 0;

      // reuse inactive spark bodies first
      for(int i = 0; i < sparkBodies.size; ++i) {
         Body temp = sparkBodies.get(i);
         if (temp != null && !temp.isActive()) {
            // Stops reusing once enough sparks are launched. Any remaining inactive bodies stay in
            // the pool.
            if (created >= this.sparkMax) {
               break;
            }

            float theta = MathUtils.degRad * (created / this.sparkMax) * 360.0F;
            temp.setTransform(position, 0.0F);
            temp.setActive(true);
            temp.setLinearVelocity((float)(this.sparkForce * Math.cos(theta)), (float)(this.sparkForce * Math.sin(theta)));
            Object data = temp.getUserData();
            boolean createNew = true;
            // The spawn point and range are written into the body's Vector3 user data, which
            // updateAll reads to expire the spark.
            if (data != null && data instanceof Vector3) {
               ((Vector3)data).set(position, this.sparkRadius);
               createNew = false;
            }

            if (createNew) {
               temp.setUserData(new Vector3(position, this.sparkRadius));
            }

            ++created;
         }
      }

      // New bodies are created only when the pool fell short by more than one. Example: with
      // sparkMax 20 and 19 reused, no new body is made.
      if (created < this.sparkMax - 1.0F) {
         for(; created < this.sparkMax; ++created) {
            float theta = MathUtils.degRad * (created / this.sparkMax) * 360.0F;
            if (sparkBodyDef == null) {
               sparkBodyDef = new BodyDef();
               sparkBodyDef.type = BodyType.DynamicBody;
               sparkBodyDef.fixedRotation = true;
               sparkBodyDef.bullet = true;
               sparkBodyDef.linearDamping = 10.0F;
               sparkBodyDef.gravityScale = 0.0F;
            }

            sparkBodyDef.position.set(position);
            sparkBodyDef.linearVelocity.set((float)(this.sparkForce * Math.cos(theta)), (float)(this.sparkForce * Math.sin(theta)));
            Body temp = world.createBody(sparkBodyDef);
            if (sparkFixtureDef == null) {
               CircleShape circle = new CircleShape();
               circle.setRadius(0.04F);
               sparkFixtureDef = new FixtureDef();
               sparkFixtureDef.shape = circle;
               sparkFixtureDef.friction = 0.0F;
               sparkFixtureDef.restitution = 0.99F;
               sparkFixtureDef.filter.groupIndex = -50;
               sparkFixtureDef.filter.maskBits = Short.MAX_VALUE;
               sparkFixtureDef.filter.categoryBits = Short.MAX_VALUE;
            }

            // The total density is split across the sparks. Example: 20 over 20 sparks gives 1
            // each.
            sparkFixtureDef.density = this.sparkDensity / this.sparkMax;
            temp.createFixture(sparkFixtureDef);
            temp.setUserData(new Vector3(position, this.sparkRadius));
            sparkBodies.add(temp);
         }
      }

   }

   /**
    * Rebuilds the shared state for a new run. It clears queues, sparks, lights and effects,
    * collects water surfaces, recomputes the layer range, and orders drawable objects by layer
    * into activeObjects. It also sizes visibleObjects for the worst case.
    */
   public static void resetAll(World world) {
      maxLayer = 0;
      minLayer = 0;
      visibleCount = 0;
      tmpBodies.clear();
      fluids.clear();
      activeFluids.clear();
      destroyQueue.clear();
      sparkActive = false;
      lights.clear();
      lightsActive = false;
      if (sparkBodies != null) sparkBodies.clear();
      if (effects != null) effects.clear();
      activeObjects.clear();
      activeObjects.ensureCapacity(allObjects.size);
      world.getBodies(tmpBodies);

      for(TileBody temp : allObjects) {
         maxLayer = Math.max(maxLayer, temp.layer);
         minLayer = Math.min(minLayer, temp.layer);
         if (temp.fluidBody != null) {
            fluids.add(temp.fluidBody);
         }
      }

      int maxcount = 0;
      if (minLayer <= maxLayer) {
         // collect drawable objects ordered by layer
         for(int i = minLayer; i <= maxLayer; ++i) {
            for(TileBody temp : allObjects) {
               boolean hasAttached = temp.attachedParticles != null && temp.attachedParticles.size > 0;
               // Only objects with something to draw enter the active list: a sprite, an
               // animation, water, children or attached particles.
               boolean add = temp.animTile != null || temp.region != null || temp.fluidBody != null || temp.children != null || hasAttached;
               if (add && i == temp.layer) {
                  activeObjects.add(temp);
                  // maxcount counts one slot per plain object and one per child of a group, since
                  // a group adds its children rather than itself.
                  if (temp.children == null) {
                     ++maxcount;
                  } else {
                     maxcount += temp.children.size;
                     if (temp.hasLayerRange) {
                        tmpChildren.clear();
                        tmpChildren.addAll(temp.children);
                        temp.children.clear();
                        // Children are moved back in ascending layer order. Each removal steps k
                        // back so that the next child is not skipped.
                        for(int j = temp.minChildLayer; j <= temp.maxChildLayer; ++j) {
                           for(int k = 0; k < tmpChildren.size; ++k) {
                              TileBody child = tmpChildren.get(k);
                              if (child.layer == j) {
                                 temp.children.add(child);
                                 tmpChildren.removeIndex(k);
                                 --k;
                              }
                           }
                        }
                     }
                  }
               }
            }
         }
      }

      // The array only grows. A smaller run keeps the larger array.
      if (visibleObjects.length < maxcount) visibleObjects = new TileBody[maxcount];
   }

   public static Array<TileBody> getAll() {
      return allObjects;
   }

   /**
    * Adds the object to allObjects. It joins the active list only at the next resetAll.
    */
   public static void register(TileBody object) {
      allObjects.add(object);
   }

   public static void clearAll() {
      allObjects.clear();
   }

   /**
    * Draws the objects picked by the last updateVisibility in their stored order, then the shared
    * particle effects. Water is drawn with its own shader between batch runs, so it keeps its
    * place in the layer order.
    */
   public static void drawAll(Batch batch, Matrix4 projection, float time) {
      float wavePhase = 0.0F;
      if (activeFluids.size > 0) {
         // The wave phase advances a quarter turn per unit of time and one full turn is subtracted
         // when it passes 2π. Example: time 5 gives 7.85, which becomes 1.57.
         wavePhase = MathUtils.HALF_PI * time;
         if (wavePhase > MathUtils.PI2) {
            wavePhase -= MathUtils.PI2;
         }
      }

      batch.begin();

      for(int i = 0; i < visibleCount; ++i) {
         current = visibleObjects[i];
         if (current.fluidBody == null) {
            TileBody temp = current;
            // Animated tiles fetch their current frame on every draw, and the sizes and trim
            // offsets are recomputed to match it.
            if (temp.animTile != null) {
               temp.region = (TextureAtlas.AtlasRegion)current.animTile.getTextureRegion();
               temp.drawWidth = temp.baseScale * temp.region.getRegionWidth();
               temp.drawHeight = temp.baseScale * temp.region.getRegionHeight();
               temp.drawOffsetX = temp.baseScale * temp.region.offsetX;
               temp.drawOffsetY = temp.baseScale * temp.region.offsetY;
               temp.originX = temp.spriteWidth / 2.0F - temp.drawOffsetX;
               temp.originY = temp.spriteHeight / 2.0F - temp.drawOffsetY;
            }

            if (temp.region != null) {
               boolean breaking = temp.breakable && temp.destroyQueued;
               // The batch colour is copied so it can be restored after a fading object is drawn.
               Color color = batch.getColor().cpy();
               // Only breaking objects fade, using breakAlpha.
               if (breaking) batch.setColor(color.r, color.g, color.b, temp.breakAlpha);
               // The full sprite frame is centred on lastPos, and the trim offset moves the packed
               // quad inside it. A flip is a negated scale about the origin.
               batch.draw(temp.region, temp.drawOffsetX + (temp.lastPos.x - temp.spriteWidth / 2.0F), temp.drawOffsetY + (temp.lastPos.y - temp.spriteHeight / 2.0F), temp.originX, temp.originY, temp.drawWidth, temp.drawHeight, temp.flipXFlag ? -temp.scaleX : temp.scaleX, temp.flipYFlag ? -temp.scaleY : temp.scaleY, MathUtils.radiansToDegrees * temp.angle);
               if (breaking) batch.setColor(color);
            }
         }
         else {
            // The batch is ended before the water mesh is drawn with the water shader and
            // restarted afterwards. Without this, batched sprites and the water would mix their
            // draw state.
            batch.end();
            Gdx.gl.glDepthMask(false);
            Gdx.gl.glEnable(GL20.GL_BLEND);
            Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
            shader.begin();
            shader.setUniformMatrix("u_projTrans", projection);
            shader.setUniformf("bottomPosition", current.fluidBody.getBottomPosition());
            current.fluidBody.updateMesh(wavePhase);
            current.fluidBody.renderMesh(shader);
            shader.end();
            batch.begin();
         }
      }

      if (effects != null) {
         for(ParticleEffect effect : effects) {
            effect.drawIfRunning(batch);
         }
      }

      batch.end();
   }

   public final void setFlipX(boolean flipX) {
      this.flipXFlag = flipX;
   }

   /**
    * Turns the body into water when the map marks it so: kinematic, with a surface mesh and the
    * force and colour settings from the properties. A second call resets the existing surface
    * instead of creating a new one.
    */
   public final void enableFluid(MapKeys keys) {
      if (PropertyUtils.getProperty(this.mapProps, keys.isWaterKey, false) && this.body != null) {
         World world = this.body.getWorld();

         for (Fixture fixture : this.body.getFixtureList()) {
            // Fixtures with zero density get the water's float density ratio.
            if (fixture.getDensity() == 0.0F)
               fixture.setDensity(WaterSurface.floatDensityRatio);
         }

         this.body.setType(BodyType.KinematicBody);
         int pointCount = PropertyUtils.getProperty(this.mapProps, keys.waterSurfacePointsKey, 40);
         float lowerFactor = PropertyUtils.getProperty(this.mapProps, keys.waterLowerFactorKey, 0.0F);
         int ignorePointCount = PropertyUtils.getProperty(this.mapProps, keys.waterIgnorePointKey, 2);
         float peakCount = PropertyUtils.getProperty(this.mapProps, keys.waterPeakNoKey, 6.6666665F);
         float upLimit = PropertyUtils.getProperty(this.mapProps, keys.waterUpLimitKey, 0.35F);
         float downLimit = PropertyUtils.getProperty(this.mapProps, keys.waterDownLimitKey, -0.4F);
         float surfaceLower = PropertyUtils.getProperty(this.mapProps, keys.waterSurfaceLowerKey, 0.06F);

         if (this.fluidBody == null) {
            this.fluidBody = new WaterSurface(world, this.body, pointCount, this.region,
                  ignorePointCount, lowerFactor, peakCount,
                  upLimit, downLimit, surfaceLower);
         } else this.fluidBody.reset();

         float driveSpeed = PropertyUtils.getProperty(this.mapProps, keys.moveSpeedKey, 0.0F);
         float driveTarget = PropertyUtils.getProperty(this.mapProps, keys.moveTargetKey, 0.0F);
         // Moving water is no longer treated as static, so its position is re-read every frame.
         if(this.fluidBody.setDrive(driveSpeed, driveTarget)) this.isStaticBody = false;
         this.fluidBody.layer = this.layer;
         this.fluidBody.waterDrag = PropertyUtils.getProperty(this.mapProps, keys.waterDragKey, this.fluidBody.waterDrag);
         this.fluidBody.buoyancyFactor = PropertyUtils.getProperty(this.mapProps, keys.waterLiftKey, this.fluidBody.buoyancyFactor);
         this.fluidBody.liftCoefficient = PropertyUtils.getProperty(this.mapProps, keys.waterLinearDragKey, this.fluidBody.liftCoefficient);
         this.fluidBody.maxDragForce = PropertyUtils.getProperty(this.mapProps, keys.maxWaterDragKey, this.fluidBody.maxDragForce);
         this.fluidBody.maxLiftForce = PropertyUtils.getProperty(this.mapProps, keys.maxWaterLiftKey, this.fluidBody.maxLiftForce);
         this.fluidBody.maxForceFactor = PropertyUtils.getProperty(this.mapProps, keys.maxWaterForceFactorKey, this.fluidBody.maxForceFactor);
         this.fluidBody.setMaxColumnStep(PropertyUtils.getProperty(this.mapProps, keys.waterSmoothFactorKey, 15.0F));
         this.fluidBody.maxSplashes = PropertyUtils.getProperty(this.mapProps, keys.waterForceActiveMaxKey, this.fluidBody.maxSplashes);
         this.fluidBody.blurScale = PropertyUtils.getProperty(this.mapProps, keys.waterWaveformFactorKey, this.fluidBody.blurScale);
         // A named colour wins over the raw packed colour property. An empty or unknown name falls
         // back to the packed value.
         Color crestColor = PropertyUtils.parseNamedColor(PropertyUtils.getProperty(this.mapProps, keys.colorNameBottomKey, ""));
         if(crestColor != null) this.fluidBody.crestColorBits = crestColor.toFloatBits();
         else this.fluidBody.crestColorBits = PropertyUtils.getProperty(this.mapProps, keys.colorAtBottomKey, this.fluidBody.crestColorBits);
         Color bodyColor = PropertyUtils.parseNamedColor(PropertyUtils.getProperty(this.mapProps, keys.colorNameTopKey, ""));
         if(bodyColor != null) this.fluidBody.bodyColorBits = bodyColor.toFloatBits();
         else this.fluidBody.bodyColorBits = PropertyUtils.getProperty(this.mapProps, keys.colorAtTopKey, this.fluidBody.bodyColorBits);
         this.fluidBody.surfaceAlpha = PropertyUtils.getProperty(this.mapProps, keys.colorAlphaAtBottomKey, this.fluidBody.surfaceAlpha);
         this.fluidBody.depthAlphaBase = PropertyUtils.getProperty(this.mapProps, keys.colorAlphaAtTopKey, this.fluidBody.depthAlphaBase);
         this.fluidBody.waveAmplitude = PropertyUtils.getProperty(this.mapProps, keys.waterWaveKey, this.fluidBody.waveAmplitude);
         // The wave amplitude is kept at 0.01 or more.
         if (this.fluidBody.waveAmplitude < 0.01F) this.fluidBody.waveAmplitude = 0.01F;
         this.fluidBody.depthAlphaFalloff = PropertyUtils.getProperty(this.mapProps, keys.waterAlphaChangeRateKey, this.fluidBody.depthAlphaFalloff);
         if (shader == null) shader = WaterSurface.createWaterShader();
      }
   }

   /**
    * Reads the lights switched by contacts, their per-light modes, the trigger bits, the interval
    * and an optional ambient level. A valid ambient level alone is enough to enable light control.
    */
   public final void loadLightControl(MapKeys keys, ObjectMap<String, Light> loadedLights, RayHandler handler) {
      String lightNameStr = PropertyUtils.getProperty(this.mapProps, keys.ctlNameKey, "");
      String[] lightNames = null;
      if (!lightNameStr.equals("")) {
         lightNames = lightNameStr.split(",");
         this.lightCount = lightNames.length;
      } else this.lightCount = 0;
      this.hasLights = this.lightCount > 0;
      this.ambientLight = PropertyUtils.getProperty(this.mapProps, keys.ctlAmbientLightKey, -1.0F);
      // true when only the ambient light is controlled, without named lights
      boolean ambientOnly;
      // Only a level from 0 to 1 keeps the handler. Anything else turns ambient control off.
      if (this.ambientLight >= 0.0F && this.ambientLight <= 1.0F) {
         if (!this.hasLights) {
            this.hasLights = true;
            ambientOnly = true;
         } else {
            ambientOnly = false;
         }
         this.rayHandler = handler;
      } else {
         this.rayHandler = null;
         ambientOnly = false;
      }
      if (this.hasLights) {
         // Arrays are created only on the first call, sized by the light count at that time.
         if (this.lightArray == null) {
            this.lightArray = new Light[this.lightCount];
         }
         if (this.lightModes == null) {
            this.lightModes = new ToggleState[this.lightCount];
         }
         this.lightInterval = PropertyUtils.getProperty(this.mapProps, keys.ctlTimeKey, 50);
         String triggerStr = PropertyUtils.getProperty(this.mapProps, keys.ctlWithKey, "0");
         if (triggerStr.equals(keys.allKey)) {
            this.allLights = true;
         } else {
            String[] triggerStrings;
            if ((triggerStrings = triggerStr.split(",")).length > 1) {
               this.lightTriggers = new int[triggerStrings.length];
               for (int i = 0; i < triggerStrings.length; ++i) {
                  String str = triggerStrings[i];
                  this.lightTriggers[i] = Integer.parseInt(str);
               }
            } else {
               this.lightTrigger = PropertyUtils.getProperty(this.mapProps, keys.ctlWithKey, 0);
               this.lightTriggers = null;
            }
         }
         // With only an ambient level, no names are looked up and the trigger settings above are
         // all that is needed.
         if (ambientOnly) return;
         String defaultTypeStr = PropertyUtils.getProperty(this.mapProps, keys.ctlTypeKey, "-1");
         String[] typeStrings = defaultTypeStr.split(",");
         // Get first type as default if available, otherwise use 0
         int defaultTypeInt = typeStrings.length > 0 ? Integer.parseInt(typeStrings[0]) : 0;
         // When a handler is given, light control stays on even if no name resolves.
         boolean hasAnyLight = handler != null;
         for (int i = 0; i < this.lightCount; ++i) {
            String lightName = lightNames[i];
            Light temp = loadedLights.get(lightName, null);
            if (temp != null) {
               this.lightArray[i] = temp;
               // Get type for current index, or use default type value
               int typeInt = i < typeStrings.length ? Integer.parseInt(typeStrings[i]) : defaultTypeInt;
               this.lightModes[i] = ToggleState.fromIndex(typeInt);
               hasAnyLight = true;
            }
         }
         if (!hasAnyLight) { this.lightCount = 0; this.hasLights = false; }
      }
   }

   /**
    * Returns the dust region. For an animated dust tile it returns a random frame's region.
    */
   public final TextureRegion pickTileRegion(Random random) {
      if (this.animated != null) {
         StaticTiledMapTile[] frames = this.animated.getFrames();
         int frameIdx = MathUtils.clamp(random.nextInt(frames.length), 0, frames.length - 1);
         return frames[frameIdx].getTextureRegion();
      } else return this.textureRegion;
   }

   public static void setSoundPlayer(GameScreen player) { soundPlayer = player; }

   /**
    * Frees the shared water shader, the water surfaces and the spark shape, and empties every
    * shared list and the player reference.
    */
   public static void disposeAll() {
      soundPlayer = null;
      if (shader != null) {
         shader.dispose();
         shader = null;
      }

      if (fluids != null) {
         for(WaterSurface fb : fluids) {
            fb.dispose();
         }

         fluids.clear();
      }

      if (activeFluids != null) activeFluids.clear();
      if (destroyQueue != null) destroyQueue.clear();
      if (activeObjects != null) activeObjects.clear();
      if (effects != null) effects.clear();
      if (sparkFixtureDef != null) {
         sparkFixtureDef.shape.dispose();
         sparkFixtureDef = null;
      }

      visibleCount = 0;
      allObjects.clear();
   }

   /**
    * Reads the particle effects triggered by contacts, their per-effect actions, the trigger bits
    * and the interval. Actions that spawn copies also read a minimum speed and a maximum scale for
    * each effect.
    */
   public final void loadParticleControl(MapKeys keys, ObjectMap<String, ParticleEffect> loadedParticles) {
      String particleNamesStr = PropertyUtils.getProperty(this.mapProps, keys.ctpNameKey, "");
      String[] particleNames = null;
      if (!particleNamesStr.equals("")) {
         particleNames = particleNamesStr.split(",");
         this.particleCount = particleNames.length;
      } else this.particleCount = 0;
      this.hasParticles = this.particleCount > 0;
      if (this.hasParticles) {
         if (this.particleArray == null) {
            this.particleArray = new ParticleEffect[this.particleCount];
         }
         if (this.particleModes == null) {
            this.particleModes = new ContactAction[this.particleCount];
         }
         this.particleInterval = PropertyUtils.getProperty(this.mapProps, keys.ctpTimeKey, 50);
         String triggerStr = PropertyUtils.getProperty(this.mapProps, keys.ctpWithKey, "0");
         if (triggerStr.equals(keys.allKey)) {
            this.allParticles = true;
         } else {
            String[] triggerStrings;
            if ((triggerStrings = triggerStr.split(",")).length > 1) {
               this.particleTriggers = new int[triggerStrings.length];
               for (int i = 0; i < triggerStrings.length; ++i) {
                  String str = triggerStrings[i];
                  this.particleTriggers[i] = Integer.parseInt(str);
               }
            } else {
               this.particleTriggers = null;
               this.particleTrigger = PropertyUtils.getProperty(this.mapProps, keys.ctpWithKey, 0);
            }
         }
         String defaultActionStr = PropertyUtils.getProperty(this.mapProps, keys.ctpTypeKey, "-1");
         String[] actionStrings = defaultActionStr.split(",");
         // Get first action as default if available, otherwise use 0
         int defaultActionInt = actionStrings.length > 0 ? Integer.parseInt(actionStrings[0]) : 0;
         boolean hasAnyParticle = false;
         for (int i = 0; i < this.particleCount; ++i) {
            String particleName = particleNames[i];
            ParticleEffect temp = loadedParticles.get(particleName, null);
            if (temp != null) {
               this.particleArray[i] = temp;
               // Get action for current index, or use default action value
               int actionInt = i < actionStrings.length ? Integer.parseInt(actionStrings[i]) : defaultActionInt;
               this.particleModes[i] = ContactAction.fromIndex(actionInt);
               // Actions that spawn copies need the shared effects list and per-index speed and
               // scale arrays. The shared list is emptied here.
               if (this.particleModes[i] == ContactAction.NewCenterOpponent || this.particleModes[i] ==
                     ContactAction.NewCenterOpponentWithZoom || this.particleModes[i] ==
                     ContactAction.NewAtContactPointWithThresholdSpeed) {
                  if (effects == null) effects = new Array<>();
                  else effects.clear();
                  if (this.particleSpeeds == null) this.particleSpeeds = new float[this.particleCount];
                  if (this.particleScales == null) this.particleScales = new float[this.particleCount];
               }
               hasAnyParticle = true;
            }
         }

         // Speeds and scales are parsed only when one of the spawning actions is present. Short
         // lists reuse their first entry, as in "2" giving 2 for every effect.
         if (this.particleSpeeds != null && this.particleScales != null) {
            String minVelocityStr = PropertyUtils.getProperty(this.mapProps, keys.ctpMinVelocityKey, "0");
            String minVelocityArr[] = minVelocityStr.split(",");
            // Get first velocity as default if available, otherwise use 0
            float defaultMinVelocity = minVelocityArr.length > 0 ? Float.parseFloat(minVelocityArr[0]) : 0;
            String maxScaleStr = PropertyUtils.getProperty(this.mapProps, keys.ctpMaxScaleKey, "1");
            String maxScaleArr[] = maxScaleStr.split(",");
            // Get first scale as default if available, otherwise use 1
            float defaultMaxScale = maxScaleArr.length > 0 ? Float.parseFloat(maxScaleArr[0]) : 1;
            for (int i = 0; i < this.particleCount; ++i) {
               // Get velocity for current index, or use default velocity value
               this.particleSpeeds[i] = i < minVelocityArr.length ?
                                        Float.parseFloat(minVelocityArr[i]) : defaultMinVelocity;
               // Get scale for current index, or use default scale value
               this.particleScales[i] = i < maxScaleArr.length ?
                                        Float.parseFloat(maxScaleArr[i]) : defaultMaxScale;
            }
         }
         // If no name resolved to an effect, particle control is turned off.
         if (!hasAnyParticle) { this.particleCount = 0; this.hasParticles = false; }
      }
   }

   /**
    * Ties an effect to a body-local point. updateVisibility moves it there each frame while it
    * runs. The point is copied. Without a body the call does nothing.
    */
   public final void attachParticle(ParticleEffect effect, Vector2 localPos, boolean flipClockWise) {
      if (this.body != null) {
         if (this.attachedParticles == null) {
            this.attachedParticles = new Array<>();
            this.attachPoints = new Array<>();
            this.attachFlips = new Array<>();
         }

         this.attachPoints.add(localPos.cpy());
         this.attachFlips.add(flipClockWise);
         this.attachedParticles.add(effect);
      }
   }

   /**
    * Disposes this object's water surface and forgets it.
    */
   public final void disposeFluid() {
      if (this.fluidBody != null) {
         this.fluidBody.dispose();
         this.fluidBody = null;
      }
   }

   /**
    * Restores the object for a new run: it clears attached particles, undoes any break, refills
    * the break timer and returns the body to its state at construction.
    */
   public final void reset() {
      if (this.attachedParticles != null) this.attachedParticles.clear();
      if (this.attachPoints != null) this.attachPoints.clear();
      if (this.attachFlips != null) this.attachFlips.clear();
      this.destroyed = false;

      if (this.breakable) {
         this.destroyed = false;
         this.breakTimer = this.breakTime;
         this.destroyQueued = false;
         this.contactCount = 0;
         if (this.body != null) {
            this.body.setActive(this.wasActive);
            this.body.setAwake(this.wasAwake);
         }
      }

      this.destroyedCount = 0;
      if (this.body != null) {
         this.body.setActive(this.wasActive);
         this.body.setAwake(this.wasAwake);
      }
   }

   /**
    * Handles one contact with another body. Joints, lights, particles, body control, water drive,
    * breaking, water contacts and sound each check their own trigger bits against contactBit.
    * Joints, lights, particles and body control are also rate-limited by their own interval.
    */
   public final void onContact(Contact contact, Body other, short contactBit, Fixture fixtureA, Fixture fixtureB, boolean sensorTouch) {
      if (this.hasJoints) {
         // Trigger order: allJoints, then the list of bits, then the single bit.
         boolean triggered = this.allJoints;
         if (!triggered) if (this.jointTriggers != null) {
            int[] tmp = this.jointTriggers;
            for(int i = 0; i < tmp.length; ++i) {
               int triggerBit = tmp[i];
               if (triggerBit == contactBit) {
                  triggered = true;
                  break;
               }
            }
         } else triggered = contactBit == this.jointTrigger;
         // The interval limits how often joints react. Example: interval 50 ignores a second
         // trigger 30 ms after the first.
         if (triggered && TimeUtils.millis() - this.lastJointMillis >= this.jointInterval) {
            this.lastJointMillis = TimeUtils.millis();
            for(int i = 0; i < this.jointCount && i < this.joints.length; ++i) {
               Joint joint = this.joints[i];
               if (joint != null) {
                  JointType jType = joint.getType();
                  // Inversions continue while the count of triggered rounds is below the limit.
                  // Example: with limit 2, the third trigger no longer inverts. A limit of zero or
                  // less never stops them.
                  if (this.jointModes[i] == MotorMode.InvertMotor && (this.jointFlips < this.jointFlipLimit || this.jointFlipLimit <= 0)) {
                     if (jType == JointType.PrismaticJoint) {
                        PrismaticJoint pt = (PrismaticJoint)this.joints[i];
                        pt.setMotorSpeed(-pt.getMotorSpeed());
                     } else if (jType == JointType.RevoluteJoint) {
                        RevoluteJoint rt = (RevoluteJoint)this.joints[i];
                        rt.setMotorSpeed(-rt.getMotorSpeed());
                     } else if (jType == JointType.WheelJoint) {
                        WheelJoint wt = (WheelJoint)this.joints[i];
                        wt.setMotorSpeed(-wt.getMotorSpeed());
                     }
                  } else if (this.jointModes[i] == MotorMode.EnableMotor) {
                     if (jType == JointType.PrismaticJoint) {
                        PrismaticJoint pt = (PrismaticJoint)this.joints[i];
                        pt.enableMotor(true);
                     } else if (jType == JointType.RevoluteJoint) {
                        RevoluteJoint rt = (RevoluteJoint)this.joints[i];
                        rt.enableMotor(true);
                     } else if (jType == JointType.WheelJoint) {
                        WheelJoint wt = (WheelJoint)this.joints[i];
                        wt.enableMotor(true);
                     }
                  } else if (this.jointModes[i] == MotorMode.DisableMotor) {
                     if (jType == JointType.PrismaticJoint) {
                        PrismaticJoint pt = (PrismaticJoint)this.joints[i];
                        pt.enableMotor(false);
                     } else if (jType == JointType.RevoluteJoint) {
                        RevoluteJoint rt = (RevoluteJoint)this.joints[i];
                        rt.enableMotor(false);
                     } else if (jType == JointType.WheelJoint) {
                        WheelJoint wt = (WheelJoint)this.joints[i];
                        wt.enableMotor(false);
                     }
                  }
               }
            }
            // Counts a triggered round even when no joint was inverted.
            jointFlips += 1;
         }
      }
      if (this.hasLights) {
         boolean triggered = this.allLights;
         if (!triggered) {
            if (this.lightTriggers != null) {
               int[] tmp = this.lightTriggers;

               for(int i = 0; i < tmp.length; ++i) {
                  int triggerBit = tmp[i];
                  if (triggerBit == contactBit) {
                     triggered = true;
                     break;
                  }
               }
            } else {
               triggered = contactBit == this.lightTrigger;
            }
         }
         if (triggered) {
            if (this.rayHandler != null) {
               // The ambient level is applied on every trigger, before the interval check.
               this.rayHandler.setAmbientLight(this.ambientLight);
            }

            if (TimeUtils.millis() - this.lastLightMillis >= this.lightInterval) {
               this.lastLightMillis = TimeUtils.millis();

               for(int i = 0; i < this.lightCount && i < this.lightArray.length; ++i) {
                  if (this.lightArray[i] != null)
                     this.lightArray[i].setActive(this.lightModes[i] == ToggleState.Off ?
                           false : (this.lightModes[i] == ToggleState.On ?
                           true : !this.lightArray[i].isActive()));
               }
            }
         }
      }

      if (this.hasParticles) {
         boolean triggered = this.allParticles;
         if (!triggered) {
            if (this.particleTriggers != null) {
               int[] tmp = this.particleTriggers;

               for(int i = 0; i < tmp.length; ++i) {
                  int triggerBit = tmp[i];
                  if (triggerBit == contactBit) {
                     triggered = true;
                     break;
                  }
               }
            } else {
               triggered = contactBit == this.particleTrigger;
            }
         }
         if (triggered) {
            Vector2[] contactPoints = contact.getWorldManifold().getPoints();
            // Contacts without manifold points trigger no particles.
            if (contactPoints.length > 0 && TimeUtils.millis() - this.lastParticleMillis >= this.particleInterval) {
               this.lastParticleMillis = TimeUtils.millis();
               for(int i = 0; i < this.particleCount && i < this.particleArray.length; ++i) {
                  ParticleEffect effect = this.particleArray[i];
                  if (effect != null) {
                     if (this.particleModes[i] == ContactAction.Off) {
                        effect.allowCompletion();
                     } else if (this.particleModes[i] == ContactAction.On) {
                        effect.start();
                     } else if (this.particleModes[i] == ContactAction.SetAtContactPoint) {
                        // The effect starts at the first contact point. For sensor touches it
                        // starts at the other body's centre instead, and only if the effect is not
                        // already running.
                        Vector2 particlePos = tmpPos;
                        particlePos.set(contactPoints[0]);
                        if (sensorTouch) {
                           TileBody owner = fromBody(other);
                           if (owner != null) {
                              particlePos.set(other.getWorldPoint(owner.localCenter));
                           } else {
                              tmpPos.set(BodyBounds.width(other) / 2.0F, BodyBounds.height(other) / 2.0F);
                              particlePos.set(other.getWorldPoint(tmpPos));
                           }
                        }
                        if (effect.isFree()) {
                           effect.setPosition(particlePos.x, particlePos.y);
                           effect.start();
                        }
                     } else if (this.particleModes[i] == ContactAction.Invert) {
                        effect.toggleRunning();
                     } else if (this.particleModes[i] != ContactAction.NewCenterOpponent &&
                           this.particleModes[i] != ContactAction.NewCenterOpponentWithZoom) {
                        // A copy is spawned at the contact point when the relative speed there
                        // reaches the threshold. Example: speed 8 with threshold 2 gives scale 8 /
                        // 2 / 2 = 2, capped by the maximum scale. Sensor touches never spawn.
                        if (this.particleModes[i] == ContactAction.NewAtContactPointWithThresholdSpeed) {
                           Vector2 particlePos = contactPoints[0];
                           Vector2 ma = this.body.getLinearVelocityFromWorldPoint(particlePos);
                           Vector2 mb = other.getLinearVelocityFromWorldPoint(particlePos);
                           float speed = (float)Math.hypot(ma.x - mb.x, ma.y - mb.y);
                           if (!sensorTouch && speed >= this.particleSpeeds[i]) {
                              float scale = 1.0F;
                              if (this.particleSpeeds[i] > 0.0F) {
                                 scale = Math.min(speed / this.particleSpeeds[i] / 2.0F, this.particleScales[i]);
                              }
                              if (effects == null) effects = new Array<>();
                              ParticleEffect effectinstance = effect.obtainCopy();
                              effectinstance.setScale(scale);
                              effectinstance.setContinuous(false);
                              effectinstance.setPosition(particlePos.x, particlePos.y);
                              effectinstance.start();
                              effects.add(effectinstance);
                           }
                        }
                     } else {
                        // Spawns a one-shot copy at the other body's centre, or at the centre of
                        // its fixtures' box when it has no TileBody. The zoom variant scales the
                        // copy by the larger scale of that object.
                        Vector2 particlePos = tmpPos;
                        TileBody owner = fromBody(other);
                        if (owner != null) {
                           particlePos.set(other.getWorldPoint(owner.localCenter));
                        } else {
                           tmpPos.set(BodyBounds.width(other) / 2.0F, BodyBounds.height(other) / 2.0F);
                           particlePos.set(other.getWorldPoint(tmpPos));
                        }
                        if (effects == null) {
                           effects = new Array<>();
                        }
                        ParticleEffect effectinstance = effect.obtainCopy();
                        if (owner != null && this.particleModes[i] == ContactAction.NewCenterOpponentWithZoom) {
                           effectinstance.setScale(Math.max(owner.scaleX, owner.scaleY));
                        }
                        effectinstance.setContinuous(false);
                        effectinstance.setPosition(particlePos.x, particlePos.y);
                        effectinstance.start();
                        effects.add(effectinstance);
                     }
                  }
               }
            }
         }
      }

      // Acts on the linked objects. With no trigger list, any contact bit fires.
      if (this.hasBodyControl) {
         boolean triggered = true;
         if (this.bodyTriggers != null) {
            triggered = false;
            int[] tmpBits = this.bodyTriggers;
            int tmpLen = tmpBits.length;
            for(int j = 0; j < tmpLen; ++j) {
               int tmpBit = tmpBits[j];
               if (tmpBit == contactBit) {
                  triggered = true;
                  break;
               }
            }
         }

         if (triggered && TimeUtils.millis() - this.lastBodyMillis >= this.bodyControlInterval) {
            this.lastBodyMillis = TimeUtils.millis();
            for(int i = 0; i < this.bodyArray.length; ++i) {
               if (this.bodyArray[i] != null) {
                  if (this.bodyActions[i] == EmitterAction.Stop) {
                     this.bodyArray[i].body.setLinearVelocity(0.0F, 0.0F);
                  } else if (this.bodyActions[i] == EmitterAction.Destroy) {
                     // The target is only queued here, once. updateAll decides whether it
                     // actually breaks.
                     if (!this.bodyArray[i].destroyQueued) this.bodyArray[i].markDestroyed();
                  } else if (this.bodyActions[i] == EmitterAction.InvertDirection) {
                     tmpPos.set(this.bodyArray[i].body.getLinearVelocity());
                     this.bodyArray[i].body.setLinearVelocity(-tmpPos.x, -tmpPos.y);
                  }
               }
            }
         }
      }

      // The linked water is driven only when this object has one and the contact bit passes
      // fluidLayers.
      boolean layerAllow;
      if (this.fluid == null) {
         layerAllow = false;
      } else if (this.fluidLayers != null) {
         layerAllow = false;
         int[] tmpLayers = this.fluidLayers;
         for (int l = 0; l < tmpLayers.length; ++l) {
            if (contactBit == tmpLayers[l]) { layerAllow = true; break; }
         }
      } else {
         layerAllow = true;
      }
      if (layerAllow) this.fluid.driveTo(this.fluidDriveSpeed, this.fluidDriveTarget);
      // A contact allowed by contactFilter can queue a break.
      if (this.breakable) {
         boolean tmpAllow;
         if (this.contactFilter != null) {
            tmpAllow = false;
            int[] tmpBits = this.contactFilter;
            int tmpLen = tmpBits.length;
            for(int k = 0; k < tmpLen; ++k) {
               int tmpBit = tmpBits[k];
               if(tmpBit == contactBit) { tmpAllow = true; break; }
            }
         } else tmpAllow = true;

         if (tmpAllow) {
            if (!sensorTouch) {
               // The first collideIgnoredCount non-sensor contacts never break the object.
               // contactCount is only raised after this check, so with the default of 1 the second
               // contact is the first one that can break it. The break needs a relative speed at
               // the first manifold point of at least breakSpeed.
               if (this.contactCount >= this.collideIgnoredCount && !this.destroyQueued) {
                  Vector2 contactPoint = contact.getWorldManifold().getPoints()[0];
                  Body a = contact.getFixtureA().getBody();
                  Body b = contact.getFixtureB().getBody();
                  Vector2 ma = a.getLinearVelocityFromWorldPoint(contactPoint);
                  Vector2 mb = b.getLinearVelocityFromWorldPoint(contactPoint);
                  float speed = (float)Math.hypot(ma.x - mb.x, ma.y - mb.y);
                  if (speed >= this.breakSpeed) this.markDestroyed();
               }
            } else if (!this.destroyQueued && !fixtureB.isSensor()) this.markDestroyed();
         }
      }
      if (this.breakable && !sensorTouch) ++this.contactCount;
      // Water disables the contact so bodies pass through, and dynamic bodies are handed to the
      // water surface for buoyancy and splashes.
      if (this.fluidBody != null) {
         contact.setEnabled(false);
         if (other.getType() == BodyType.DynamicBody) {
            if (sensorTouch) this.fluidBody.addContactSimple(fixtureA, fixtureB, contactBit == -50);
            else this.fluidBody.addContact(fixtureA, fixtureB, contact.getWorldManifold().getPoints(), contactBit == -50);
         }
      }

      if (!sensorTouch) {
         boolean play;
         if (this.soundName == null) play = false;
         else if (this.soundFilter == null) play = true;
         else if (this.soundFilter.length != 0) {
            play = false;
            short[] tmpBits = this.soundFilter;
            int tmpLen = tmpBits.length;
            for(int k = 0; k < tmpLen; ++k) {
               short tmpBit = tmpBits[k];
               if(tmpBit == contactBit) { play = true; break; }
            }
         } else play = true;
         // No impact sound for contacts on a water surface's chain fixture.
         if (play && !(this.fluidBody != null && fixtureA.getShape() instanceof ChainShape)) {
            float volume = 1.0F;
            Vector2 contactPoint = null;
            // scale the volume with the impact speed
            if (!sensorTouch && this.soundMaxAtSpeed != 0.0F) {
               contactPoint = contact.getWorldManifold().getPoints()[0];
               Body a = contact.getFixtureA().getBody();
               Body b = contact.getFixtureB().getBody();
               Vector2 ma = a.getLinearVelocityFromWorldPoint(contactPoint);
               Vector2 mb = b.getLinearVelocityFromWorldPoint(contactPoint);
               float speed = ma.dst(mb);
               // Volume follows impact speed. Example: speed 5 with soundMaxAtSpeed 10 gives 0.5.
               // Speeds below 1 are silent, and any faster impact plays at 0.1 or more.
               volume = MathUtils.clamp(speed / this.soundMaxAtSpeed, 0.1F, 1.0F);
               if(speed < 1.0F) volume = 0.0F;
            }
            if (volume != 0.0F) playSound(this.soundName, volume, contactPoint, this.soundPeriod);
         }
      }

   }

   /**
    * Queues the object for updateAll, which counts down its timer and then breaks it. The flag
    * keeps callers from queuing it twice.
    */
   private void markDestroyed() {
      this.destroyQueued = true;
      destroyQueue.add(this);
   }

   /**
    * When a dynamic body's fixture leaves this object's water, the water stops tracking that
    * fixture pair.
    */
   public final void onFixtureContact(Body other, Fixture fixtureA, Fixture fixtureB) { if (other.getType() == BodyType.DynamicBody) { if (this.fluidBody != null) this.fluidBody.removeBodyFixture(fixtureA, fixtureB); } }

   /**
    * Keeps contacts with water disabled so bodies never collide with it.
    */
   public final void onPreSolve(Contact contact) { if (this.fluidBody != null) contact.setEnabled(false); }

   /**
    * For breakable objects: extends the spark range by half the body's larger side, copies the
    * named explosion effect and looks up the explosion light. Example: a 2 by 1 body with range
    * 1.5 gives 2.5.
    */
   public final void loadExplosion(MapKeys keys, ObjectMap<String, ParticleEffect> loadedParticles, ObjectMap<String, Light> loadedLights) {
      if (this.breakable) {
         float radius = Math.max(BodyBounds.width(this.body) / 2.0F, BodyBounds.height(this.body) / 2.0F);
         this.sparkRadius = PropertyUtils.getProperty(this.mapProps, keys.ctdExplodeRangeKey, 1.5F) + radius;
         String expName = PropertyUtils.getProperty(this.mapProps, keys.ctdParticleKey, null);
         if (expName != null && loadedParticles.get(expName) != null) {
            this.explosion = new ParticleEffect(loadedParticles.get(expName));
            this.explosion.rewind();
            this.explosion.setContinuous(false);
            // The effect's scale is replaced only when the map sets one.
            this.explosion.setScale(PropertyUtils.getProperty(this.mapProps, keys.ctdParticleScaleKey, this.explosion.getScale()));
            if (effects == null) effects = new Array<>();
            else effects.clear();
         }
         if (loadedLights != null) {
            String lightName = PropertyUtils.getProperty(this.mapProps, keys.ctdLightKey, null);
            if (lightName != null) this.explosionLight = loadedLights.get(lightName);
         }
      }
   }

   /**
    * Reads the objects acted on by contacts, the action for each one, the trigger bits and the
    * interval. Names without a body leave null slots. The default trigger "0" becomes the single
    * bit 0, and "all" leaves the list null so any contact fires.
    */
   public final void loadBodyControl(MapKeys keys, ObjectMap<String, Body> loadedBodies) {
      String bodyNameStr = PropertyUtils.getProperty(this.mapProps, keys.ctbNameKey, null);
      String[] bodyNames = null;
      if (bodyNameStr == null) {
         this.bodyControlCount = 0;
      } else {
         bodyNames = bodyNameStr.split(",");
         this.bodyControlCount = bodyNames.length;
      }
      this.hasBodyControl = this.bodyControlCount > 0;
      if (this.hasBodyControl) {
         this.bodyArray = new TileBody[this.bodyControlCount];
         this.bodyActions = new EmitterAction[this.bodyControlCount];
         String withStr = PropertyUtils.getProperty(this.mapProps, keys.ctbWithKey, "0");
         String[] triggerStrings = null;
         if (!withStr.equals(keys.allKey) && (triggerStrings = withStr.split(",")).length > 0) {
            this.bodyTriggers = new int[triggerStrings.length];
            for (int i = 0; i < triggerStrings.length; ++i) {
               String str = triggerStrings[i];
               this.bodyTriggers[i] = Integer.parseInt(str);
            }
         } else this.bodyTriggers = null;
         this.bodyControlInterval = PropertyUtils.getProperty(this.mapProps, keys.ctbTimeKey, 50);
         String actionStr = PropertyUtils.getProperty(this.mapProps, keys.ctbTypeKey, "-1");
         String[] actionStrings = actionStr.split(",");
         // Get first action as default if available, otherwise use 0
         int defaultActionInt = actionStrings.length > 0 ? Integer.parseInt(actionStrings[0]) : 0;
         boolean hasAnyBody = false;

         for(int i = 0; i < this.bodyControlCount; ++i) {
            String bodyName = bodyNames[i];
            Body temp = loadedBodies.get(bodyName, null);
            if (temp != null) {
               this.bodyArray[i] = fromBody(temp);
               // Get action for current index, or use default action value
               int actionInt = i < actionStrings.length ? Integer.parseInt(actionStrings[i]) : defaultActionInt;
               this.bodyActions[i] = EmitterAction.fromIndex(actionInt);
               hasAnyBody = true;
            }
         }

         if (!hasAnyBody) {
            this.bodyControlCount = 0;
            this.hasBodyControl = false;
         }

      }
   }

   public final Body getBody() { return this.body; }

   public final Vector2 getLastPos() { return this.lastPos; }

   public final float getAngle() { return this.angle; }

   /**
    * Bodiless and static objects report their cached position. Moving ones report the body's
    * current centre.
    */
   public final Vector2 getWorldPos() { return this.body == null ? this.lastPos : (this.isStaticBody ? this.lastPos : this.body.getWorldPoint(this.localCenter)); }

   public final Vector2 getLocalCenter() { return this.localCenter; }

   /**
    * Linear search over every object. Children are matched by identity, and null means the object
    * belongs to no group.
    */
   public static TileBody findParent(TileBody child) {
      for(TileBody parent : allObjects) {
         if (parent.children != null && parent.children.contains(child, false)) {
            return parent;
         }
      }

      return null;
   }

   /**
    * Copies the body's current centre and angle into the cached position. Static bodies need this
    * after being moved, because culling reads only the cache.
    */
   public final void syncWithBody() {
      if (this.body != null) {
         this.worldPos.set(this.body.getWorldPoint(this.localCenter));
         this.lastPos.set(this.worldPos);
         this.angle = this.body.getAngle();
      }

   }

   /**
    * Sets the cached position and angle directly. It does not move any body.
    */
   public final void setPosition(float x, float y, float angle) {
      this.worldPos.set(x, y);
      this.lastPos.set(this.worldPos);
      this.angle = angle;
   }

   public final TextureAtlas.AtlasRegion getRegion() { return this.region; }
}
