/*
 * Builds a screen from a Spine skeleton, loading its data from a JSON file, from an override
 * string or from an encoded file, and gives slots whose names carry comma separated options the
 * behaviour of buttons, check buttons, texts, particles, spinning wheels and segmented bars. The
 * constructor turns each region slot's name into a SlotActor, orders the bar segments by position,
 * loads particle effects and calls reset, which fits the camera and queues the intro and idle
 * animations. update advances and applies the animation, and render draws the slots in draw order,
 * asking the SlotResolver which labelled slots to show and how to localize their text. Touches are
 * resolved by findButtonAt or the static hitTest, which share static scratch objects. As an
 * animation listener the class reacts to particle, sound and timescale events, and stops animating
 * once a track completes after requestExit.
 */
package net.brateto.skeletonui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Polygon;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ObjectMap;
import com.esotericsoftware.spine.Animation;
import com.esotericsoftware.spine.AnimationState;
import com.esotericsoftware.spine.AnimationStateData;
import com.esotericsoftware.spine.BlendMode;
import com.esotericsoftware.spine.Bone;
import com.esotericsoftware.spine.Event;
import com.esotericsoftware.spine.Skeleton;
import com.esotericsoftware.spine.SkeletonData;
import com.esotericsoftware.spine.SkeletonJson;
import com.esotericsoftware.spine.Slot;
import com.esotericsoftware.spine.attachments.Attachment;
import com.esotericsoftware.spine.attachments.MeshAttachment;
import com.esotericsoftware.spine.attachments.RegionAttachment;
import com.esotericsoftware.spine.attachments.SkeletonAttachment;
import com.esotericsoftware.spine.attachments.SkinnedMeshAttachment;

import java.util.ArrayList;
import java.util.List;

import net.brateto.text.FontRenderer;
import net.brateto.text.Localization;
import net.brateto.tiled.Base64;
import net.brateto.tiled.ParticleEffect;
import net.brateto.util.MeasureUtil;
import net.brateto.f.floats.FloatMath;

/**
 * Draws a Spine skeleton as a UI screen. Slots named like "type,label,text,anchor,fontType,fontSize"
 * become buttons, check buttons, texts, particles, wheels and bars.
 */
public final class SkeletonActor extends AnimationState.AnimationStateAdapter {
    /**
     * Known slot name suffixes.
     */
    public static final String[] slotSuffixes = new String[] {
        "_Bg",    // 0	
        "", 	  // 1
        "_C",     // 2
        "_L",     // 3
        "_R",     // 4
        "_CStage",// 5
        "_RStage",// 6
        "_B",     // 7	
        "_T",	  // 8	    
        "_TL",    // 9
        "_TR",    // 10
        "_TRStage",// 11
        "_F",     // 12
        "_BL",    // 13
        "_BR",    // 14	 
    };
    
    /**
     * Pivot for each entry of slotSuffixes.
     */
    public static final Pivot[] slotPivots = new Pivot[] {
        Pivot.CENTER,    // 0	
        Pivot.CENTER, 	  // 1 	
        Pivot.CENTER,     // 2
        Pivot.LEFT,     // 3
        Pivot.RIGHT,     // 4
        Pivot.CENTER,// 5
        Pivot.RIGHT,// 6
        Pivot.BOTTOM,     // 7	
        Pivot.TOP,      // 8	    
        Pivot.TOP_LEFT,    // 9
        Pivot.TOP_RIGHT ,   // 10
        Pivot.TOP_RIGHT,     // 11
        Pivot.CENTER,     // 12
        Pivot.BOTTOM_LEFT,    // 13
        Pivot.BOTTOM_RIGHT,    // 14	 
    }; 
    
    /**
     * Keyed by the skeleton file path given to the constructor; a non-null value is parsed as the
     * skeleton text instead of reading that file, and a null map turns the lookup off.
     */
    public static ObjectMap<String, String> skeletonOverrides;
    
     
    /**
     * Global multiplier applied on top of each text actor's own scale from the sixth name field;
     * it is read while drawing, so a change shows on the next frame.
     */
    public static float textScale = 0.8f;
     
    
    
    /**
     * Starting value of callbacks; both constructors replace it with the resolver they are given.
     */
    final static SlotResolver defaultCallbacks = new DefaultSlotResolver();
    
    /**
     * Static scratch shared by findButtonAt and hitTest across all instances; it holds the
     * unprojected touch point, so concurrent hit tests would overwrite each other's data.
     */
    private static Vector3 tmpVector = new Vector3();
    static Polygon tmpPolygon = new Polygon();
    /**
     * Two triangles, 0-1-2 and 2-3-0, over a region's four corner vertices; entries 0 and 5 keep
     * Java's default of 0.
     */
    private static final short[] QUAD_INDICES;
    
    static {
        QUAD_INDICES = new short[6];
        QUAD_INDICES[1] = 1;
        QUAD_INDICES[2] = 2;
        QUAD_INDICES[3] = 2;
        QUAD_INDICES[4] = 3;
    }
     
    /**
     * resize sets its zoom and viewport; drawing, touch unprojection and every SlotActor use this
     * same camera.
     */
    protected OrthographicCamera camera;
    public Skeleton skeleton;
    public AnimationState animationState;
     
    /**
     * Together with fitHeight, picks the zoom rule in resize; both false takes the smaller of the
     * two ratios.
     */
    private boolean fitWidth;
    private boolean fitHeight;
    /**
     * When true, resize ignores the screen size and shows exactly the design area at zoom 1.
     */
    boolean fixedView = false;
    		
    private SlotResolver callbacks = defaultCallbacks;
    /**
     * Cleared in complete once an exit finishes; it gates update, findButtonAt and
     * getCheckButtons, and reset sets it again.
     */
    private boolean animating = true;
    /**
     * Set by requestExit and read by complete; reset clears it.
     */
    private boolean exitRequested = false;
    
    /**
     * Static scratch for the four corners of a hit polygon as x,y pairs, shared with the static
     * hitTest.
     */
    static float[] tmpVertices = new float[8];
    
    Polygon hitPolygon = new Polygon();
    float[] hitVertices = new float[8];
    
    /**
     * Default normal image size
     */
    protected float designWidth = 1334;

    /**
     * The constructor replaces this and designWidth with its width and height; resize divides them
     * by the screen size to get the zoom and uses them to align the pivot.
     */
    protected float designHeight = 750;

    /**
     * Decides whether "animation" loops when the skeleton has no "inanimation"; after an intro it
     * loops regardless.
     */
    public static boolean loopIdle = false;
    /**
     * Every constructor replaces this default; resize uses its offset to align the design area
     * with the visible area.
     */
    Pivot pivot = Pivot.BOTTOM_RIGHT;

   Color tintNormal = new Color(0.647058823529412f, 0.615686274509804f,  0.768627450980392f, 1f);
    
   Color tintPressed = new Color(0.352941176470588f, 0.321568627450980f,  0.478431372549020f, 1f);
    
   Color tintCurrent = new Color();

    
    /**
     * Fixed-view constructor: it delegates with no fitting and a centered pivot.
     */
    public SkeletonActor(SlotResolver callbacks, TextureAtlas atlas, String skeletonFile,
    		float width, float height) {
    	this(callbacks, atlas, skeletonFile, width, height, false, false, Pivot.CENTER );
    		// This is set only after the delegated constructor has already run reset and resize
    		// with fixedView false, so the fixed design viewport first applies on the next resize
    		// or reset.
    		fixedView = true;
    }
    
    public void requestStop() {
    		stopRequested  = true;
    }

    /**
     * Loads the skeleton, creates the animation state, builds slot actors, particle effects and
     * bar orders, then calls reset; width and height are the size of the design area in world
     * units.
     */
    public SkeletonActor(SlotResolver callbacks, TextureAtlas atlas, String skeletonFile,
            float width, float height, boolean fitWidth, boolean fitHeight, Pivot pivot)
    {
       
        this.callbacks = callbacks;
        this.pivot = pivot;
        fixedView = false;
        this.designWidth = width;
        this.designHeight = height;
        this.fitWidth = fitWidth;
        this.fitHeight = fitHeight;
 
        camera = new OrthographicCamera();
        // With no size given, the viewport takes the current screen size with y pointing up;
        // resize recomputes it later.
        camera.setToOrtho(false);

         SkeletonJson json = new SkeletonJson(atlas);

        // Scale 1 keeps attachment positions and sizes as stored in the file; fitting to the
        // screen is done by the camera zoom instead.
        json.setScale(1f); 
       
        SkeletonData data = null;
        String override = null; 
        if(skeletonOverrides != null) {
        		override = skeletonOverrides.get(skeletonFile, null);
        }
        if(override != null) {
        		// The override text is parsed directly and the file itself is not read; only its
        		// name without extension becomes the skeleton name.
        		data = json.readSkeletonData(Gdx.files.internal(skeletonFile).nameWithoutExtension(),override );
        } else if(skeletonFile.endsWith(".json")) {
        		data = json.readSkeletonData(Gdx.files.internal(skeletonFile));	
        } else {
        		// Non-JSON skeleton files are stored encoded
        		String skeletonName = Gdx.files.internal(skeletonFile).nameWithoutExtension();
			// The raw bytes go through Base64.xorWithKey into a same-length copy, and the result
			// is turned into a string with the platform default charset and parsed like an
			// override.
			byte[] encoded = Gdx.files.internal(skeletonFile).readBytes();
			byte[] decoded = encoded.clone();
			Base64.xorWithKey(encoded, decoded);
			 data = json.readSkeletonData(skeletonName, new String(decoded));
        }
        
        skeleton = new Skeleton(data);
        // Starts centered in the current viewport; the reset at the end of the constructor moves
        // it to the pivot position.
        skeleton.setPosition(camera.zoom * camera.viewportWidth / 2f, camera.zoom * camera.viewportHeight / 2f);
        
        AnimationStateData stateData = new AnimationStateData(data);
        animationState = new AnimationState(stateData);

        animationState.setTimeScale(1f);
        
       // Registers this object so event and complete receive callbacks from every track.
       animationState.addListener(this);

         
        // Only slots whose attachment at setup is a region become actors. The slot name is
        // preferred and the attachment name is the fallback, so a name without a comma still
        // yields an actor whose label is the whole name.
        for (Slot slot : skeleton.getSlots()) {
            if (slot.getAttachment() instanceof RegionAttachment) {
                RegionAttachment regionAttachment = (RegionAttachment)slot.getAttachment();
                String slotName = slot.getData().getName();
                if (slotName == null) {
                    slotName = regionAttachment.getName();
                }
                if (slotName != null) {
                    SlotActor actor = parseSlotActor(slotName);
                    // Each actor keeps this instance's camera and skeleton.
                    actor.camera = camera;
                    actor.skeleton = skeleton;
                    slot.setSlotActor(actor);
                    if( (actor.type == ActorType.ENERGYBAR)
                    		&& slot.getAttachment() instanceof RegionAttachment) {
                    		if(actor.label != null) {
                    			 
                    			// Digits are stripped so numbered segments join one bar: labels
                    			// enginebar1, enginebar2 and enginebar3 all become enginebar, each
                    			// slot is queued, and the name is recorded once in energyNames.
                    			actor.label = actor.label.replaceAll("[0-9]","");
                    			if(energySlots == null) {
                    				energySlots = new Array<Slot>();
                    			}
                    			if(energyNames == null) {
                    				energyNames = new Array<String>();
                    			}
                    			energySlots.add(slot);
                    		
                    			if(energyNames.contains(actor.label, false) == false) {
                    				energyNames.add(actor.label);
                        		}
                    		}
                    		 
                    } else if( (actor.type == ActorType.VOLBAR)
                    		&& slot.getAttachment() instanceof RegionAttachment) {
                    		if(actor.label != null) {
                    			 
                    			// As with energy bars, digits are stripped so soundbar1 and
                    			// soundbar2 group under soundbar; each slot is queued for ordering
                    			// and each distinct name is listed once.
                    			actor.label = actor.label.replaceAll("[0-9]","");
                    			if(volumeSlots == null) {
                    				volumeSlots = new Array<Slot>();
                    			}
                    			if(volumeNames == null) {
                    				volumeNames = new Array<String>();
                    			}
                    			volumeSlots.add(slot);
                    		
                    			if(volumeNames.contains(actor.label, false) == false) {
                    				volumeNames.add(actor.label);
                        		}
                    		}
                    }
                    // actor.text holds the already localized third field and names the effect
                    // file under data/particles/. If that file is missing, effect stays null and
                    // the slot is drawn as a plain region.
                    if(actor.type == ActorType.PARTICLE) {
                    		ParticleEffect effect = new ParticleEffect();
                    		String effectFile = "data/particles/"+actor.text;
                    		if(MeasureUtil.fileExists(effectFile)) {
                    			effect.load(Gdx.files.internal(effectFile));
                        		effect.loadSpritesFromAtlas(atlas);
                        		// The sixth name field scales the emitters once at load, and an
                        		// anchor of L acts as the autostart flag here and again in reset.
                        		effect.scaleEmitters(actor.scale);
                        		effect.setSpeedScale(1);
                        		if(actor.anchor == Anchor.L) {
                        			effect.start();
                        		}
                        		if(particles == null) {
                        			particles = new ObjectMap<String, ParticleEffect>();
                        		}
                        		actor.effect = effect;
                        		// The map is keyed by label, so two slots with the same label
                        		// leave only the later effect in the map, while each slot keeps
                        		// its own effect.
                        		particles.put(actor.label, effect);
                    		}
                    }
                }
            }
        }
        
        // Number the bar segments of each bar from bottom to top
        if(energySlots != null && energyNames != null) {
        	
        		for(String barName : energyNames) {
        			int slotOrder = 0;
        			// Names other than the four known bars keep layer -1; the segment index starts
        			// at 0 for each bar.
        			int layerOrder = -1;
        			if(barName.equals("enginebar")) {
        				layerOrder = CarPart.ENGINE.id;
        				slotOrder = 0;
        			} else if(barName.equals("handlebar")) {
        				layerOrder = CarPart.HANDLE.id;
        				slotOrder = 0;
        			} else if(barName.equals("springbar")) {
        				layerOrder = CarPart.SPRING.id;
        				slotOrder = 0;	 
        			} else if(barName.equals("tirebar")) {
        				layerOrder = CarPart.TIRES.id;
        				slotOrder = 0;	 
        			}
        			
	        		// A selection sort by height: each pass takes the lowest remaining segment of
	        		// this bar, removes it and gives it the next index. Segments of other bars
	        		// stay queued for their own name, and the loop ends by break once no segment
	        		// with this label is left.
	        		while( energySlots.size > 0) {
	        			 
	        			float curBestPos= Float.MAX_VALUE;
	        			Slot curBestSlot = null;
	        			
	        			for(int i=0; i<energySlots.size; ++i) {
	        				Slot curSlot = energySlots.get(i);
	    	        			if(barName.equals(curSlot.getSlotActor().label) ) {
	    	        				float curSlotY = curSlot.getBone().getWorldY();
	    	        				// Height is the bone's world Y plus the attachment's Y offset
	    	        				// times the bone's local Y scale, with no rotation. Example:
	    	        				// segments at bone Y 100 with offsets 0, 40 and 20 under scale
	    	        				// 1 give 100, 140 and 120, so they get indices 0, 2 and 1.
	    	        				float curSlotYPlus = ((RegionAttachment)curSlot.getAttachment()).getY()
	    	        						  * curSlot.getBone().getScaleY() + curSlotY;
	    	    	        			if(curBestPos > curSlotYPlus) {
	    	    	        				curBestSlot = curSlot;
	    	    	        				curBestPos = curSlotYPlus;
	    	    	        			}
	        				}
	        			}
	        			if(curBestSlot == null) {
	        				break;
	        			}
	        			energySlots.removeValue(curBestSlot, false);
	        			// The actor's scale field is reused to hold the segment index and its
	        			// layer field the part id, so a bar actor loses any scale given in its
	        			// name.
	        			curBestSlot.getSlotActor().scale = slotOrder;
	        			curBestSlot.getSlotActor().layer = layerOrder;
	        			++slotOrder;
	        		}
        		}
        }
        
  
        // Number the volume bar segments of each bar from left to right
        if(volumeSlots != null && volumeNames != null) {
        	
        		for(String barName : volumeNames) {
        			int slotOrder = 0;
        			int layerOrder = -1;
        			
        			// Only soundbar and musicbar get a part id; other volume bar names keep -1.
        			if(barName.equals("soundbar")) {
        				layerOrder = CarPart.SOUND.id;
        				slotOrder = 0;
        			} else if(barName.equals("musicbar")) {
        				layerOrder = CarPart.MUSIC.id;
        				slotOrder = 0;	
        			}
	        		// The same selection sort as the energy bars, but ordered by X, so the
	        		// leftmost segment gets index 0.
	        		while( volumeSlots.size > 0) {
	        			 
	        			float curBestPos= Float.MAX_VALUE;
	        			Slot curBestSlot = null;
	        			
	        			for(int i=0; i<volumeSlots.size; ++i) {
	        				Slot curSlot = volumeSlots.get(i);
	    	        			if(barName.equals(curSlot.getSlotActor().label) ) {
	    	        				float curSlotX = curSlot.getBone().getWorldX();
	    	        				// X is the bone's world X plus the attachment's X offset times
	    	        				// the bone's local X scale.
	    	        				float curSlotXPlus = ((RegionAttachment)curSlot.getAttachment()).getX()
	    	        						  * curSlot.getBone().getScaleX() + curSlotX;
	    	    	        			if(curBestPos > curSlotXPlus) {
	    	    	        				curBestSlot = curSlot;
	    	    	        				curBestPos = curSlotXPlus;
	    	    	        			}
	        				}
	        			}
	        			if(curBestSlot == null) {
	        				break;
	        			}
	        			volumeSlots.removeValue(curBestSlot, false);
	        			curBestSlot.getSlotActor().scale = slotOrder; 
	        			curBestSlot.getSlotActor().layer = layerOrder;
	        			++slotOrder;
	        		}
        		}
        }     
        // reset runs last because it needs the skeleton and the animation state built above; it
        // sizes the camera, places the skeleton and starts the animations.
        this.reset();
 
    }

    /**
     * Parse actor options from a slot name of the form "type,label,text,anchor,fontType,fontSize".
     */
    private static SlotActor parseSlotActor(final String slotName) {
        // Fields are read by position from a comma split. Example: "button,play,PLAY,C,1,1.5"
        // gives type BUTTON, label play, text from translating PLAY, anchor C, fontType 1 and
        // scale 1.5. Missing trailing fields leave the actor's defaults, and any field after the
        // sixth is ignored.
        SlotActor actor = null;
        if (slotName != null) {
            String[] input = slotName.split(",");
            if (input != null) {
                actor = new SlotActor();

                for (int i = 0, n = input.length; i < n; i++) {
                    String opt = input[i];
                    switch (i) {
                    case 0:
                        // Type names are compared case-insensitively; an unrecognised first field
                        // leaves the type the SlotActor starts with.
                        if (ActorType.BUTTON.getName().equalsIgnoreCase(opt))  {
                            actor.type = ActorType.BUTTON;
                        } else if (ActorType.TEXT.getName().equalsIgnoreCase(opt)) {
                            actor.type = ActorType.TEXT;
                        } else if (ActorType.PARTICLE.getName().equalsIgnoreCase(opt)) {
                            actor.type = ActorType.PARTICLE;
                        }else if (ActorType.ENERGYBAR.getName().equalsIgnoreCase(opt)) {
                            actor.type = ActorType.ENERGYBAR;  
                        }else if (ActorType.WHEEL.getName().equalsIgnoreCase(opt)) {
                            actor.type = ActorType.WHEEL;
                        }else if (ActorType.CHECKBUTTON.getName().equalsIgnoreCase(opt)) {
                            actor.type = ActorType.CHECKBUTTON;
                        }else if (ActorType.VOLBAR.getName().equalsIgnoreCase(opt)) {
                            actor.type = ActorType.VOLBAR;
                        } else if (ActorType.DYNAMIC.getName().equalsIgnoreCase(opt)) {
                            actor.type = ActorType.DYNAMIC;
                        }
                        break;
                    case 1:
                            actor.label = opt;
                        break;
                    case 2:
                        	// Text is translated once here; drawActors also passes it through
                        	// callbacks.localize unless customText is set.
                        	actor.text = Localization.getInstance().translate(opt);
                    		break;
                    case 3:
                    	// Anchors are compared case-insensitively, and any other value, an empty
                    	// field included, falls back to C.
                    	if("L".equalsIgnoreCase(opt)) {
                    		actor.anchor = Anchor.L;
                    	} else if("R".equalsIgnoreCase(opt)) {
                		actor.anchor = Anchor.R;
                    	} else if("C".equalsIgnoreCase(opt)) {
                    		actor.anchor = Anchor.C;
                    	} else if("T".equalsIgnoreCase(opt)) {
                    		actor.anchor = Anchor.T;
                    	} else if("B".equalsIgnoreCase(opt)) {
                    		actor.anchor = Anchor.B;
                    	} else if("TL".equalsIgnoreCase(opt)) {
                    		actor.anchor = Anchor.TL;
                    	} else if("TR".equalsIgnoreCase(opt)) {
                    		actor.anchor = Anchor.TR;
                    	} else if("BR".equalsIgnoreCase(opt)) {
                    		actor.anchor = Anchor.BR;
                    	} else if("BL".equalsIgnoreCase(opt)) {
                    		actor.anchor = Anchor.BL;
                    	} else {
                    		actor.anchor = Anchor.C;
                    	}
                    	break;
                    	
                    case 4:
                	// A field that fails to parse is silently ignored and the default font type
                	// stays.
                	try {
                    		if(opt != null) {
                    			actor.fontType = Integer.parseInt(opt);
                    		}
                    	} catch (Exception e) {
                    }
                    	break;
                    
                    case 5:
                    	try {
                    		if(opt != null) {
                    			// Depending on the type, this value sizes text, gives a wheel's
                    			// speed in degrees per second or scales particle emitters; a bad
                    			// number keeps the default.
                    			actor.scale = Float.parseFloat(opt);
                    		}
                    	} catch (Exception e) {
                    }
                    break;
                    
                    }
                }
            }
            // A name with no comma yields one field, so the label becomes the whole name, and case
            // 0 has already tried that whole name as a type.
            if(input.length <=1) {
            		actor.label = slotName;
            }
            
              
        }
        return actor;
    }
    private boolean stopRequested = false;

    /**
     * Advances and applies animations only while animating, so after an exit completes the pose
     * stays frozen while render keeps drawing it.
     */
    public void update(float delta) {
        if (animating) {
            animationState.update(delta);
            animationState.apply(skeleton);
        }
    }

    /**
     * The exit takes effect in complete, when an animation on any track next finishes.
     */
    public void requestExit() {
        exitRequested = true;
    }

    public boolean isAnimating() {
        return animating;
    }

    /**
     * Plain draw of every attachment type in draw order, with no slot actors, text or particles;
     * nested skeletons are drawn by recursion.
     */
    private void drawBatch(PolygonSpriteBatch batch, Skeleton skeleton) {
        short[] triangles;
        float[] vertices;
        BlendMode lastBlendMode = null;
        Texture texture = null;
        Array<Slot> drawOrder = skeleton.getDrawOrder();
         
        for (int i = 0, n = drawOrder.size; i < n; i++) {
            Slot slot = drawOrder.get(i);
            Attachment attachment = slot.getAttachment();

            vertices = null;
            triangles = null;
            texture = null;

            if (attachment instanceof RegionAttachment) {
                RegionAttachment regionAttachment = (RegionAttachment)attachment;
                // A region's world vertices are four corners of five floats each, drawn with the
                // shared quad indices.
                regionAttachment.updateWorldVertices(slot, false);
                vertices = regionAttachment.getWorldVertices();
                triangles = QUAD_INDICES;
                texture = regionAttachment.getRegion().getTexture();

            } else if (attachment instanceof MeshAttachment) {
                MeshAttachment mesh = (MeshAttachment)attachment;
                mesh.updateWorldVertices(slot, false);
                vertices = mesh.getWorldVertices();
                triangles = mesh.getTriangles();
                texture = mesh.getRegion().getTexture();

            } else if (attachment instanceof SkinnedMeshAttachment) {
                SkinnedMeshAttachment mesh = (SkinnedMeshAttachment)attachment;
                mesh.updateWorldVertices(slot, false);
                vertices = mesh.getWorldVertices();
                triangles = mesh.getTriangles();
                texture = mesh.getRegion().getTexture();

            } else if (attachment instanceof SkeletonAttachment) {
                Skeleton attachedSkeleton = ((SkeletonAttachment)attachment).getSkeleton();
                // A skeleton attachment that holds no skeleton draws nothing.
                if (attachedSkeleton == null) continue;

                Bone bone = slot.getBone();
                Bone root = attachedSkeleton.getRootBone();
                float oldScaleX = root.getScaleX();
                float oldScaleY = root.getScaleY();
                float oldRotation = root.getRotation();
                attachedSkeleton.setPosition(skeleton.getX() + bone.getWorldX(), skeleton.getY() + bone.getWorldY());
                // The root's scale becomes the bone's world scale plus (1 - old scale). Example:
                // old root scale 0.5 and bone world scale 2 give 2.5. The rotation adds the bone's
                // world rotation to the root's own.
                root.setScaleX(1f + bone.getWorldScaleX() - oldScaleX);
                root.setScaleY(1f + bone.getWorldScaleY() - oldScaleY);
                root.setRotation(bone.getWorldRotation() + oldRotation);
                attachedSkeleton.updateWorldTransform();
                drawBatch(batch, attachedSkeleton);
                // the nested skeleton set its own blend functions
                lastBlendMode = null;
                // Position, scale and rotation are restored after drawing, so the nested skeleton
                // keeps its own state for its next use.
                attachedSkeleton.setPosition(0, 0);
                root.setScaleX(oldScaleX);
                root.setScaleY(oldScaleY);
                root.setRotation(oldRotation);
            }
            if (texture != null) {
                BlendMode blendMode = slot.getData().getBlendMode();
                // The blend function is set only when the mode differs from the previous drawn
                // slot's mode, which avoids needless state changes.
                if (blendMode != lastBlendMode) {
                	lastBlendMode = blendMode;
                    batch.setBlendFunction(blendMode.getSource(false), blendMode.getDest());
                }
                batch.draw(texture, vertices, 0, vertices.length, triangles, 0, triangles.length);
            }
        }
    }

	/**
	 * World transforms are recomputed first so vertices, text and particle positions match the
	 * pose applied by update; the camera's combined matrix becomes the projection.
	 */
	public void render(PolygonSpriteBatch batch, float delta) {
		skeleton.updateWorldTransform();
		batch.getProjectionMatrix().set(camera.combined);
		batch.begin();
		drawActors(batch, skeleton, delta);
		batch.end();
	}

    /**
     * Multiplier for particle and wheel time, set by timescale events and restored to 1 by reset;
     * it does not change animationState.
     */
    float timeScale = 1f;
    
     /**
      * Draws one skeleton in draw order with its slot actors: particle slots draw their effect
      * instead of the region, labelled slots may be hidden by the resolver, wheels spin, and slots
      * with text draw it over their region. Nested skeletons recurse into this method.
      */
     private void drawActors(final PolygonSpriteBatch batch, final Skeleton skeleton, float delta) {
         short[] triangles;
         float[] vertices;
         BlendMode lastBlendMode = null;
         Texture texture = null;
         Array<Slot> drawOrder = skeleton.getDrawOrder();

         for (int i = 0, n = drawOrder.size; i < n; i++) {
             Slot slot = drawOrder.get(i);
             Attachment attachment = slot.getAttachment();

             vertices = null;
             triangles = null;
             texture = null;
 
             SlotActor actor = slot.getSlotActor();
             ParticleEffect effect;
             // A particle slot takes this branch only when its effect loaded; otherwise its region
             // is drawn like any other slot.
             if (actor != null && actor.type == ActorType.PARTICLE && (effect = actor.effect) != null
            		 && attachment instanceof RegionAttachment) {
                    RegionAttachment regionAttachment = (RegionAttachment)attachment;
                    float vertexX = regionAttachment.getX();
                    float vertexY = regionAttachment.getY();
                    // The attachment offset is rotated by the bone's world rotation. Example:
                    // offset (10, 0) with bone rotation 90 becomes (0, 10) before bone scale and
                    // world position are added.
                    float boneRotation = slot.getBone().getWorldRotation();
                    float rotatedX = vertexX;
                    float rotatedY = vertexY;
                    if (boneRotation != 0) {
                        float cos = MathUtils.cosDeg(boneRotation), sin = MathUtils.sinDeg(boneRotation);
                        rotatedX = vertexX * cos - vertexY * sin;
                        rotatedY = vertexY * cos + vertexX * sin;
                    }
                    float attachmentRotation =  regionAttachment.getRotation();
                    float rotation = attachmentRotation + boneRotation;
                     
                    // The bone's local scale, not its world scale, scales the offset and the
                    // effect.
                    float scaleX = slot.getBone().getScaleX(), scaleY = slot.getBone().getScaleY(); 
                    float worldX = rotatedX * scaleX + (skeleton.getX() + slot.getBone().getWorldX());
                    float worldY = rotatedY * scaleY + (skeleton.getY() + slot.getBone().getWorldY());
                    
                    effect.setPosition(worldX, worldY);
                    effect.rotate(rotation);
                    effect.setScale(Math.min(scaleX, scaleY) );
                   	// Effect time is scaled by timeScale, so a timescale event of 2 runs particles
                   	// twice as fast.
                   	effect.drawScaled(batch, timeScale * delta );
             } else if (attachment instanceof RegionAttachment) {
            		// Slots without an actor are drawn; TEXT slots skip their region and draw only
            		// their text.
            		boolean regionVisible = actor == null;
            		if(actor != null) {
            			regionVisible = (actor.type != ActorType.TEXT);
            			// When the resolver rejects the label, the slot is skipped completely,
            			// region and text both; wheels and bars are not filtered here.
            			if((actor.type == ActorType.BUTTON  || actor.type == ActorType.CHECKBUTTON  || actor.type == ActorType.DYNAMIC  
            					|| actor.type == ActorType.TEXT) && callbacks.accepts(slot, actor.label) == false ) {
            				continue;
            			}
            		}
            		if(regionVisible) {
	                RegionAttachment regionAttachment = (RegionAttachment)attachment;
	                // Wheels turn by scale degrees per second: scale 90, delta 0.5 and timeScale 1
	                // add 45 degrees to the attachment's stored rotation, which persists between
	                // frames, and updateOffset recomputes the corner offsets from it.
	                if(actor != null && actor.type == ActorType.WHEEL && timeScale != 0) {
	                		regionAttachment.setRotation(regionAttachment.getRotation() + actor.scale * delta * timeScale );
	                		regionAttachment.updateOffset();
	                }
	                regionAttachment.updateWorldVertices(slot, false);
	                vertices = regionAttachment.getWorldVertices();
	                BlendMode blendMode = slot.getData().getBlendMode();
	                if (blendMode != lastBlendMode) {
	                    lastBlendMode = blendMode;
	                    batch.setBlendFunction(blendMode.getSource(false), blendMode.getDest());
	                }
	                Texture curTex = regionAttachment.getRegion().getTexture();
	                // Twenty floats are the region's four vertices, drawn as one quad.
	                batch.draw(curTex, vertices, 0, 20);
            		}
                if(actor != null && actor.text != null) {
	                 
	    				// A non-null customText replaces the localized text.
	    				String customText = actor.customText;
	    				// Otherwise the resolver localizes the stored text; a null or empty result
	    				// skips drawing.
	    				if(customText == null) {
	    					customText = callbacks.localize(actor.text);
	    				}
	    				
		                if (customText != null
		                		&& "".equals(customText) == false) {
		                	FontRenderer renderer = FontRenderer.getInstance();
		                	// Example: a name scale of 1.5 with the global 0.8 gives 1.2, later
		                	// multiplied by the smaller bone scale.
		                	float textScale = actor.scale * SkeletonActor.textScale;
		                	Anchor customAlign = actor.anchor;
		                	
		                	RegionAttachment regionAttachment = (RegionAttachment) slot.getAttachment();
		                	// Text takes the slot color, so slot color animation tints it too.
		                	renderer.setColor(slot.getColor() );
		                	 
		                	float vertexX = regionAttachment.getX();
		                    float vertexY = regionAttachment.getY();
		                    float boneRotation = slot.getBone().getWorldRotation();
	
		                    float rotatedX = vertexX;
		                    float rotatedY = vertexY;
		                    if (boneRotation != 0) {
		                        float cos = MathUtils.cosDeg(boneRotation), sin = MathUtils.sinDeg(boneRotation);
		                        rotatedX = vertexX * cos - vertexY * sin;
		                        rotatedY = vertexY * cos + vertexX * sin;
		                    }
		                 
		                    float attachmentRotation =  regionAttachment.getRotation();
		                    float rotation = boneRotation +attachmentRotation;
		                    float scaleX = slot.getBone().getScaleX(), scaleY = slot.getBone().getScaleY(); 
		                    // Text is placed relative to this actor's own skeleton
		                    float worldX = this.skeleton.getX() + slot.getBone().getWorldX() + rotatedX * scaleX ;
		                    float worldY = (this.skeleton.getY()) + slot.getBone().getWorldY() +rotatedY * scaleY ;
		                    
		                    // Half extents of the region in world units, used to put text at an
		                    // edge.
		                    float halfWidth = Math.abs(regionAttachment.getWidth() / 2 * regionAttachment.getScaleX() * scaleX);
		                    float halfHeight = Math.abs(regionAttachment.getHeight() / 2 * regionAttachment.getScaleY() * scaleY);
        
		                    // Measured at scale 1 and scaled by newScale below.
		                    GlyphLayout textDimensions = renderer.layoutText(customText, 1f);  
	
		                    float newScale = Math.min(scaleX, scaleY) * textScale; 
		                    // A bone scaled to 0 gives 0 here and the text is skipped; continue
		                    // also ends the work for this slot.
		                    if(newScale <= 0) {
		                    		continue;
		                    }
		                    float newX = worldX;
		                    float newY = worldY;
	
		                    // For L, R and C, y is the center plus half the scaled text height,
		                    // while T and B use the top and bottom edges; TL, TR, BL and BR leave
		                    // the text at the region center.
		                    if(customAlign == Anchor.L) {
		                    		newX -=halfWidth;
		                    		newY = worldY + (textDimensions.height * newScale)/2f ;
		                    } else if(customAlign == Anchor.R) {
		                    		// Example: center x 100, half width 50 and text width 40 at
		                    		// scale 1 give x 110, so the text ends at 150, the right edge.
		                    		newX = worldX + halfWidth - textDimensions.width * newScale;
		                    		newY = worldY + (textDimensions.height * newScale)/2f ;
		                    } else if(customAlign == Anchor.T) {
		                    		newX -= (textDimensions.width * newScale)/2f;
		                    		newY += halfHeight ;
		                    } else if(customAlign == Anchor.B) {
		                    		newX -= (textDimensions.width * newScale)/2f ;
		                    		newY -= halfHeight ;
		                    		newY +=(textDimensions.height * newScale);
		                    } else if(customAlign == Anchor.C) {
		                    		newX -= (textDimensions.width * newScale)/2f ;
		                    		newY =  worldY + (textDimensions.height * newScale)/2f ;
		                    }
		                    // Edge smoothing passed to the renderer grows with camera zoom: 0.125
		                    // at zoom 1, 0.25 at zoom 2.
		                    float smoothness = 0.125f * camera.zoom ;
		                    if(rotation == 0) {
		                    		renderer.applyShader(batch);
		                    		renderer.drawText(batch, customText,
		                    				newX, newY,
		                    				newScale, smoothness);
		                    } else {
		                    
		                    	// For rotated text the transform is a rotation followed by a move
		                    	// to the region center's world point; the text is drawn at its
		                    	// offset from that point, so it turns around the region center.
		                    	batch.getTransformMatrix().setToRotation(0,0,1, rotation);
		                    	batch.getTransformMatrix().trn(worldX, worldY, 0);
			                  
							renderer.applyShader(batch);
					
			                 renderer.drawText(batch, customText, 
			                		    newX - worldX, newY - worldY, 
			                		    newScale, smoothness);
							
		                    	// A rotation of 0 resets the transform to identity for the slots
		                    	// that follow.
		                    	batch.getTransformMatrix().setToRotation(0,0,1, 0);
		                    } 
		                    // Restores the default shader after the font shader set by
		                    // applyShader.
		                    batch.setShader(null);
		                } 
		                
                }
             } else if (attachment instanceof MeshAttachment) {
            		// Mesh slots fall through to the shared texture draw at the end of the loop.
            		MeshAttachment mesh = (MeshAttachment)attachment;
                mesh.updateWorldVertices(slot, false);
                vertices = mesh.getWorldVertices();
                triangles = mesh.getTriangles();
                texture = mesh.getRegion().getTexture();

            } else if (attachment instanceof SkinnedMeshAttachment) {
                SkinnedMeshAttachment mesh = (SkinnedMeshAttachment)attachment;
                mesh.updateWorldVertices(slot, false);
                vertices = mesh.getWorldVertices();
                triangles = mesh.getTriangles();
                texture = mesh.getRegion().getTexture();

            } else if (attachment instanceof SkeletonAttachment) {
                Skeleton attachedSkeleton = ((SkeletonAttachment)attachment).getSkeleton();
                if (attachedSkeleton == null) continue;

                Bone bone = slot.getBone();
                Bone root = attachedSkeleton.getRootBone();
                float oldScaleX = root.getScaleX();
                float oldScaleY = root.getScaleY();
                float oldRotation = root.getRotation();
                attachedSkeleton.setPosition(skeleton.getX() + bone.getWorldX(), skeleton.getY() + bone.getWorldY());
                root.setScaleX(1f + bone.getWorldScaleX() - oldScaleX);
                root.setScaleY(1f + bone.getWorldScaleY() - oldScaleY);
                root.setRotation(bone.getWorldRotation() + oldRotation);
                attachedSkeleton.updateWorldTransform();
                // Recursion draws the nested skeleton's own actors, texts and particles with the
                // same rules.
                drawActors(batch, attachedSkeleton, delta);
                // the nested skeleton set its own blend functions
                lastBlendMode = null;
                // Restores the nested skeleton's position and root transform after drawing.
                attachedSkeleton.setX(0);
                attachedSkeleton.setY(0);
                root.setScaleX(oldScaleX);
                root.setScaleY(oldScaleY);
                root.setRotation(oldRotation);
            }
             if (texture != null) {
                 BlendMode blendMode = slot.getData().getBlendMode();
                 // Unlike the region branch, mesh slots set the blend function whenever the slot
                 // has a mode, not only when it changed.
                 if (blendMode != null) {
                     lastBlendMode = blendMode;
                     batch.setBlendFunction(blendMode.getSource(false), blendMode.getDest());
                 }
                 batch.draw(texture, vertices, 0, vertices.length, triangles, 0, triangles.length);
            }
        }
    }

    /**
     * Region slots of energy bars queued by the constructor; the ordering loop removes each
     * segment once it is numbered.
     */
    private Array<Slot> energySlots;
    private Array<String> energyNames;
    
    /**
     * Particle effects keyed by actor label, used by particle events and as a fallback in reset
     * and complete.
     */
    private ObjectMap<String, ParticleEffect> particles;
    
    /**
     * Same roles as the energy fields, for volume bars.
     */
    private Array<Slot> volumeSlots;
    private Array<String> volumeNames;
    /**
     * Recomputes the camera zoom for the given screen size and places the skeleton at its pivot.
     */
    public void resize(int width, int height) {
        // Zero or negative sizes leave camera and skeleton as they were.
        if (width <= 0 || height <= 0) return;
        if (camera != null) {
            if (fitWidth && fitHeight) {
                // Example with design 1334x750 and screen 667x750: fitting both takes max(1, 2) =
                // 2 so the whole design area fits; fitWidth alone gives 2, fitHeight alone gives
                // 1, and neither takes min = 1.
                camera.zoom = Math.max(designHeight / height, designWidth / width);
            } else if (fitWidth) {
                camera.zoom = designWidth / width;
            } else if (fitHeight) {
                camera.zoom = designHeight / height;
            } else {
                camera.zoom = Math.min(designHeight / height, designWidth / width);
            }
            // Fixed view discards the zoom above and shows exactly designWidth by designHeight
            // whatever the screen size.
            if(fixedView) {
            		camera.zoom = 1f;
            		camera.setToOrtho(false, designWidth, designHeight);
            } else {
                // The viewport matches the screen in pixels, and zoom scales it into world units.
                camera.setToOrtho(false);
            }
        }
                  
        // The pivot offset picks the edge: an x offset of 0 gives half the visible width, 1 gives
        // the visible width minus designWidth/2, and -1 gives designWidth/2. Example: zoom 2,
        // viewport 667 and offset 1 put x at 1334 - 667 = 667.
        if(skeleton != null) {
	        	// Align the design area with the pivot point of the visible area
	               skeleton.setPosition(camera.zoom * camera.viewportWidth * (pivot.getOffset().x+1f) /2f
	            		   -designWidth *  pivot.getOffset().x/2f, 
	            		   camera.zoom * camera.viewportHeight * (pivot.getOffset().y+1f) /2f
	            		   -designHeight *  pivot.getOffset().y/2f);
        }
    }

    /**
     * Returns the screen to its start: normal time scale, camera fitted to the current screen,
     * animating with no exit pending, tracks replaced by the intro and idle animations, slot press
     * state and colors restored, and particles restarted or let run out.
     */
    public void reset() {
        timeScale = 1f;
        resize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        animating = true;
        exitRequested = false;
        Animation inAnimation = null;
        // Tracks are cleared first so the queued intro starts now rather than after whatever was
        // playing.
        animationState.clearTracks();
        if((inAnimation = animationState.getData().getSkeletonData().findAnimation("inanimation")) != null) {
            // The intro plays once, and "animation", if present, follows it on track 0, looping.
            animationState.setAnimation(0, inAnimation, false);
            
            if( animationState.getData().getSkeletonData().findAnimation("animation") != null) {
            		animationState.addAnimation(0, "animation", true, 0f);
            }
            
        } else if( animationState.getData().getSkeletonData().findAnimation("animation") != null) {
        		// Without an intro the idle animation loops only when loopIdle is set.
        		animationState.addAnimation(0, "animation", loopIdle, 0f);
        } 
        for (Slot slot : skeleton.getSlots()) {
            SlotActor actor = slot.getSlotActor();
            if (actor != null) {
                // Clear the pressed and selected state and restore the setup color
                slot.down = false;
                slot.selected = false;
                // Color returns to the setup color, undoing any color change made while running.
                slot.getColor().set(slot.getData().getColor());
                if(actor.type == ActorType.PARTICLE) {
                		ParticleEffect effect = actor.effect;
                		// An actor without its own effect falls back to the effect stored under
                		// its label.
                		if(effect == null  && particles != null) {
                			effect = particles.get(actor.label);
                		} 
                		if(effect != null ) {
                			effect.setSpeedScale(1);
                			effect.setScale(1.0f);
                			// Anchor L effects restart; the others are allowed to finish and are
                			// not restarted.
                			if(actor.anchor == Anchor.L) {
                				effect.start();
                			} else {	
                				effect.allowCompletion();
                			}
                		}
                }
               
            }
        }
        pressedSlot = null;
        // World transforms are refreshed so hit tests run before the next render see the reset
        // pose.
        skeleton.updateWorldTransform();
    }
    
    Slot activeSlot = null;
 	
	public boolean enabled = true;
 
	String pendingLabel = "";
	/**
	 * Cleared by reset.
	 */
	Slot pressedSlot = null;
	 
	/**
	 * Returns the first button or check button, in slot order rather than draw order, whose
	 * rotated region contains the screen point and whose label the resolver accepts; returns null
	 * while not animating or when nothing matches.
	 */
	public Slot findButtonAt(int x, int y) {
      
        if (animating == false) {
            return null;
        } 
        tmpVector.set(x, y, 0);
        // unproject turns window coordinates, with y down, into world coordinates through the
        // current camera.
        camera.unproject(tmpVector);

        
        for (Slot slot : skeleton.getSlots()) {
            if (slot.getAttachment() instanceof RegionAttachment) {
                RegionAttachment regionAttachment = (RegionAttachment)slot.getAttachment();
                
                 if(slot.getSlotActor() != null &&
                    (slot.getSlotActor().type == ActorType.BUTTON || slot.getSlotActor().type == ActorType.CHECKBUTTON)
                    && callbacks.accepts(slot, slot.getSlotActor().label) ) {
                
               float worldVertexX = skeleton.getX() + slot.getBone().getWorldX();
               float worldVertexY = skeleton.getY() + slot.getBone().getWorldY();
                 float boneRotation = slot.getBone().getWorldRotation();
                
                // Bone local scale, not world scale, scales the polygon, matching how drawActors
                // places text and particles.
                float boneScaleX = slot.getBone().getScaleX();
                float boneScaleY = slot.getBone().getScaleY();
                float halfWidth = regionAttachment.getWidth() / 2 * regionAttachment.getScaleX() ;
                float halfHeight = regionAttachment.getHeight() / 2 * regionAttachment.getScaleY();
                
                // A region with zero width or height can't be hit and is skipped.
                if (halfWidth == 0 || halfHeight == 0) {
                    continue;
                }

                // The corners go around a rectangle centered on the attachment origin. Example:
                // width 100 and height 40 at scale 1 give x of ±50 and y of ±20.
                tmpVertices[0] =  -halfWidth;
                tmpVertices[1] = -halfHeight;
                        
                tmpVertices[2] = -halfWidth;
                tmpVertices[3] = halfHeight;
                        
                tmpVertices[4] =  halfWidth;
                tmpVertices[5] = halfHeight;
                        
                tmpVertices[6] = halfWidth;
                tmpVertices[7] = -halfHeight;
                        
                tmpPolygon.setVertices(tmpVertices);
                 tmpPolygon.setScale(1f, 1f);
                tmpPolygon.setPosition(0,0);
                tmpPolygon.setRotation(0);
                // Bake the attachment's own offset and rotation into the vertices
                if(regionAttachment.getRotation() != 0
                		|| regionAttachment.getX() != 0
                		|| regionAttachment.getY() != 0)
                {
                // Polygon applies scale, then rotation, then translation, so this turns the
                // corners by the attachment rotation and moves them by its offset; the results are
                // copied back as new base vertices.
                tmpPolygon.setPosition(regionAttachment.getX(),regionAttachment.getY());
                tmpPolygon.setRotation(regionAttachment.getRotation());
                float[] transformed = tmpPolygon.getTransformedVertices();
                for(int i=0; i<tmpVertices.length; ++i) {
                     tmpVertices[i] = transformed[i];
                }
                tmpPolygon.setVertices(tmpVertices);
               }

                // The bone transform goes on top: world position, world rotation and local scale,
                // so the attachment offset is scaled by the bone as well.
                tmpPolygon.setPosition(worldVertexX, worldVertexY);
                tmpPolygon.setRotation(boneRotation);
                tmpPolygon.setScale(boneScaleX, boneScaleY);
                
                
                // Hit test uses polygon
                if (tmpPolygon.contains(tmpVector.x, tmpVector.y)) {
                	 
                    return slot;
                }
                }
            }
        }

        return null;
    }
	
    /**
     * The same polygon test as findButtonAt, for one given slot and skeleton, without the type,
     * resolver, animating or zero-size checks; returns false for a null camera or skeleton or a
     * non-region attachment.
     */
    public static boolean hitTest(Slot intendedSlot, OrthographicCamera camera, Skeleton skeleton, int x, int y) {
        if (camera == null) {
            return  false;
        } 
        if(skeleton == null) {
        		return false;
        }
        tmpVector.set(x, y, 0);
        camera.unproject(tmpVector);

        
        if (intendedSlot.getAttachment() instanceof RegionAttachment) {
            RegionAttachment regionAttachment = (RegionAttachment)intendedSlot.getAttachment();
           
            float worldVertexX = skeleton.getX() + intendedSlot.getBone().getWorldX();
            float worldVertexY = skeleton.getY() + intendedSlot.getBone().getWorldY();
            float boneRotation = intendedSlot.getBone().getWorldRotation();
            float boneScaleX = intendedSlot.getBone().getScaleX();
            float boneScaleY = intendedSlot.getBone().getScaleY();
            float halfWidth = regionAttachment.getWidth() / 2 * regionAttachment.getScaleX() ;
            float halfHeight = regionAttachment.getHeight() / 2 * regionAttachment.getScaleY();
         
            tmpVertices[0] =  -halfWidth;
            tmpVertices[1] = -halfHeight;
                    
            tmpVertices[2] = -halfWidth;
            tmpVertices[3] = halfHeight;
                    
            tmpVertices[4] =  halfWidth;
            tmpVertices[5] = halfHeight;
                    
            tmpVertices[6] = halfWidth;
            tmpVertices[7] = -halfHeight;
                    
            tmpPolygon.setVertices(tmpVertices);
             tmpPolygon.setScale(1f, 1f);
            tmpPolygon.setPosition(0,0);
            tmpPolygon.setRotation(0);
            // Bake the attachment's own offset and rotation into the vertices
            if(regionAttachment.getRotation() != 0
            		|| regionAttachment.getX() != 0
            		|| regionAttachment.getY() != 0)
            {
            tmpPolygon.setPosition(regionAttachment.getX(),regionAttachment.getY());
            tmpPolygon.setRotation(regionAttachment.getRotation());
            float[] transformed = tmpPolygon.getTransformedVertices();
            for(int i=0; i<tmpVertices.length; ++i) {
                 tmpVertices[i] = transformed[i];
            }
            tmpPolygon.setVertices(tmpVertices);
           }

            tmpPolygon.setPosition(worldVertexX, worldVertexY);
            tmpPolygon.setRotation(boneRotation);
            tmpPolygon.setScale(boneScaleX, boneScaleY);
             
            
            // Hit test uses polygon
            if (tmpPolygon.contains(tmpVector.x, tmpVector.y)) {
            	 
                return true;
            }
        
        }

        return false;
    }
    

    List<Slot> checkSlots;
	/**
	 * Collects every check button slot, whether or not the resolver accepts it; returns null while
	 * not animating.
	 */
	public List<Slot> getCheckButtons() {
		 if (animating == false) {
	            return null;
	        } 
		 	// The same list object is reused and cleared on each call, so a list returned earlier
		 	// changes under its caller.
		 	if(checkSlots == null) {
		 		checkSlots = new ArrayList<Slot>();
		 	} else {
		 		checkSlots.clear();
		 	}
		 	for (Slot slot : skeleton.getSlots()) {
	            if (slot.getSlotActor() != null
	            		&& slot.getSlotActor().type == ActorType.CHECKBUTTON
	            		) {
	            	checkSlots.add(slot);
	            }
		 	}
		 
		 	return checkSlots;
	}

  
   
   
	/**
	 * Handles three event names: events named like the particle type start, stop or speed up the
	 * effect named by the event string, sound events go to the resolver, and timescale events set
	 * the particle and wheel time multiplier.
	 */
	@Override
    public void event(int trackIndex, Event event) {
        String eventName = event.getData().getName();
        // For particle events the string is the effect's label; for sound events it is passed on
        // as the sound.
        String particle = event.getString();
       
        if(ActorType.PARTICLE.getName().equals(eventName) 
        		&& particles != null
        		&& particle != null) {
        		ParticleEffect effect = particles.get(particle);
        		if(effect != null) {
        			// Example: float 2 and int 0 only double the speed, int 1 starts the effect
        			// and int -1 lets it finish; a float of 0 or less keeps the current speed.
        			if(event.getFloat() > 0) {
        				effect.setSpeedScale(event.getFloat());
        			}
        			if(event.getInt() > 0) {
        				effect.start();
        			} else if(event.getInt() < 0) {
        				effect.allowCompletion();
        			}
        		} 
        } else if("sound".equals(eventName)
        		&& callbacks != null) {
        		// The event string and the volume clamped to 0..1 are passed to the resolver.
        		float volume = event.getFloat(); 
        	// Example: a volume of 1.4 becomes 1 and -0.2 becomes 0.
        	callbacks.playSound(particle, FloatMath.clamp(volume, 0, 1));
        } else if("timescale".equals(eventName)  && event.getFloat() > 0) {
        		// Only positive values apply, so an event can't pause particles or wheels; reset
        		// restores 1.
        		timeScale = event.getFloat();
        }
    }
	
	/**
	 * Replaces the resolver used for filtering, localizing and sounds, from the next frame or
	 * event on.
	 */
	public void setCallbacks(SlotResolver callbacks) {
		this.callbacks = callbacks;
	}

    /**
     * Fires for any track. While an exit is requested, a completion stops animating, which freezes
     * update and disables findButtonAt and getCheckButtons, and stops every particle effect found
     * directly or by label.
     */
    @Override
    public void complete(int trackIndex, int loopCount) {
        if (exitRequested) {
            animating = false;
            for (Slot slot : skeleton.getSlots()) {
                SlotActor actor = slot.getSlotActor();
                if (actor != null && actor.type == ActorType.PARTICLE) {
            	 		ParticleEffect effect = actor.effect;
            		if(effect == null  && particles != null) {
            			effect = particles.get(actor.label);
            		} 
            		if(effect != null) {
                		effect.stop();
            		}
                }
            }
        }
        // A completion on track 10 clears the exit request, after the stop above has run.
        if(trackIndex == 10) {
        	exitRequested = false;
        }
    }
    /**
     * Listener callbacks that need no action here.
     */
    @Override
    public void start(int trackIndex) {
    }
    @Override
    public void end(int trackIndex){	
    }
}
