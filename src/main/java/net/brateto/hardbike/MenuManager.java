/*
 * Loads and shows skeleton-based menus. The constructor reads data/menuList.json, stores the text
 * of each listed file in menuData and hands that map to SkeletonActor as overrides. showMenu
 * builds or reuses one SkeletonActor per slot suffix for the chosen MenuState. It registers them
 * with a MenuCallbackAdapter that passes touches to the callback and routes input through a
 * multiplexer. update, draw and resize forward to whatever actors the listener holds.
 */
package net.brateto.hardbike;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.ObjectMap;

import net.brateto.skeletonui.Pivot;
import net.brateto.skeletonui.SkeletonActor;
import net.brateto.skeletonui.SlotResolver;
import net.brateto.skeletonui.SlotTouchProcessor;
import net.brateto.tiled.Base64;
import net.brateto.util.MeasureUtil;

public final class MenuManager {
	
	public Array<String> menuFiles; 
	public ObjectMap<String, String> menuData;  
	private SlotTouchProcessor listener;  
	float scale = 1f;
	/**
	 * Design resolution passed to every new SkeletonActor.
	 */
	final Vector2 designSize = new Vector2(2560, 1536);

	private com.badlogic.gdx.graphics.Color tint = Color.WHITE.cpy();
	private ObjectMap<String, SkeletonActor> menuItems = new ObjectMap<String, SkeletonActor>();// Cached loaded menu skeletons 
	private Array<String> missingFiles = new Array<String>();// Menu files known to be missing 
	InputMultiplexer inputMultiplexer = new InputMultiplexer();
	private MenuState[] menuOrder = { MenuState.MENU_MAIN,
			MenuState.MENU_OVER_DISTANCE, MenuState.MENU_OVER_TIME};
	MenuState state = MenuState.NONE;
	MenuCallback callback; 
    private TextureAtlas atlas;
    private InputProcessor inputProcessor;
    private SlotResolver hooks;

	public MenuManager(MenuCallback callback,
			TextureAtlas atlas,
			InputProcessor inputProcessor,
			SlotResolver hooks) {
		this.callback = callback;
		this.atlas = atlas;
		this.inputProcessor = inputProcessor;
	    this.hooks = hooks;
		loadMenuList();
	}

	private void loadMenuList() {
        // Overrides are cleared first, so a failed list load leaves none in place.
        SkeletonActor.skeletonOverrides = null;
		try {
			FileHandle file = Gdx.files.internal("data/menuList.json");
               Json json = new Json();
               menuFiles = json.fromJson(Array.class, file.readString());
		} catch (Exception e) {
			// Any failure while reading or parsing the list leaves menuFiles null, and menuData
			// then becomes null as well.
			menuFiles = null;
		}
		if (menuFiles != null) {
			if (menuData == null)
				menuData = new ObjectMap<String, String>(menuFiles.size);
			else
				menuData.clear();
			for (String fileName : menuFiles) {
				String data;
				if (fileName.endsWith(".json")) {
					data = Gdx.files.internal(fileName).readString();
				} else {
					// Files that do not end in .json pass through Base64.xorWithKey together with
					// a clone of their bytes, and the clone becomes the stored text.
					byte[] array = Gdx.files.internal(fileName).readBytes();
					byte[] copy = array.clone();
					Base64.xorWithKey(array, copy);
					data = new String(copy);
				}
				menuData.put(fileName, data);
			}
		} else {
			menuData = null;
		}
		if (menuData != null) {
			SkeletonActor.skeletonOverrides = menuData;
		}
	}
	
	/**
	 * Requires an earlier showMenu call, because listener is created there.
	 */
	public final void resetMenus(){
		for (SkeletonActor item : listener.getSkeletonActors()){
			item.requestExit();
		}
	}

	/**
	 * @return False if ui is transitioning
	 */
	public final boolean isReady(){
		if (listener != null) {
			// Ready only when no actor reports isAnimating. With no listener yet, the menu counts
			// as ready.
			boolean needsAnim = false;
			for (SkeletonActor actor : listener.getSkeletonActors()){
				if (actor.isAnimating()){
					needsAnim = true;
				}
			}        	
			return !needsAnim;
		}else{
			return true;
		}
	}

	/**
	 * 
	 * @param menuToShow the new desired ui ID
	 * Loads the the selected UI from file or from cache 
	 */
	public final void showMenu(MenuState menuToShow) {	
		// scale multiplies both the update delta and the draw alpha, so it is set back to 1 for
		// each menu.
		scale = 1f;
		this.state = menuToShow;
	
		if (listener == null)
			listener = new MenuCallbackAdapter(this);
		if(hooks == null)
			hooks = new DefaultMenuHooks(this);
		listener.reset();

		// One actor per suffix. The file name is data/gamemenu/ plus assetPrefix, suffix and .bin,
		// so menuMain with a suffix S gives data/gamemenu/menuMainS.bin.
		for (int s = 0; s < SkeletonActor.slotSuffixes.length; s++){
			String suffix= SkeletonActor.slotSuffixes[s];
			
			SkeletonActor actor = null;
			Pivot pivotPoint = SkeletonActor.slotPivots[s];			
			String menuFile = ("data/gamemenu/"+ menuToShow.assetPrefix+suffix+".bin");
			

			// A cached actor is reset, given the hooks again and re-added. A Stage suffix is
			// stopped again each time the menu is shown.
			if (menuItems.containsKey(menuFile) && (actor = menuItems.get(menuFile)) != null) {
				actor.reset();
				actor.setCallbacks(hooks);
				listener.addSkeletonActor(actor);
				if (suffix.contains("Stage")) {
					actor.requestStop();
				}
			} else {
				// A file missing from the list, or from disk when there is no list, goes into
				// missingFiles. missingFiles is never cleared here, so it is never retried.
				if (!missingFiles.contains(menuFile, false)) {
					if (menuFiles != null){		 
						if (!menuFiles.contains(menuFile, false)) { 
							missingFiles.add(menuFile);
							continue;
						}
					} else if (!MeasureUtil.fileExists(menuFile)) {
						missingFiles.add(menuFile);
						continue;
					}
					
					// _F actors use the short constructor. Others pass two flags and the slot's
					// pivot: the first flag is true for a _C suffix or any suffix without _Bg, and
					// the second is true for any suffix without _Bg.
					if(suffix.contains("_F")){
						actor = new SkeletonActor(hooks, atlas, menuFile, designSize.x, designSize.y);
					}else{
						actor = new SkeletonActor(hooks, atlas, menuFile, designSize.x, designSize.y,(suffix.contains("_C") || !suffix.contains("_Bg")),(!suffix.contains("_Bg")),pivotPoint);
					}			
					
					menuItems.put(menuFile, actor);
					listener.addSkeletonActor(actor);
					
					if (suffix.contains("Stage")) {
						actor.requestStop();
					}
				}
			}
		}
		
		// The menu listener is added before the given inputProcessor, so the multiplexer offers
		// each event to the menu slots first.
		inputMultiplexer.clear();
		inputMultiplexer.addProcessor(listener);
		inputMultiplexer.addProcessor(inputProcessor);
		Gdx.input.setInputProcessor(inputMultiplexer);

		if (listener != null) {
			// advance one frame and update world transforms
			for (SkeletonActor actor : listener.getSkeletonActors()) {
				// Each actor is advanced by one 60 Hz frame and its world transform is updated, so
				// its skeleton is posed before the first draw.
				actor.update(0.0166666668f);
				actor.skeleton.updateWorldTransform();
			}
			
		}

	}

	public final void update(float delta) {
		if (listener != null) {
			for (SkeletonActor actor : listener.getSkeletonActors()) {
				actor.update(scale * delta);
			}
		}
	}
    
	/**
	 * 
	 * @param batch Render target
	 * @param parentAlpha Last parentAlpha
	 */
	public final void draw(PolygonSpriteBatch batch, float parentAlpha) {
		if (listener != null) {
			for (SkeletonActor actor : listener.getSkeletonActors()) {
				// scale scales the alpha as well as the time step.
				actor.render(batch, scale * parentAlpha);
			}
		}
		// The blend function is set back to standard alpha blending after the actors render,
		// whatever mode they left on the batch.
		batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
	}
	/**
	 * 
	 * @param width
	 * @param height
	 * Passes the new screen size to all loaded menu actors
	 */
	public final void resize(int width, int height) {
		if (listener != null) {
			for (SkeletonActor actor : listener.getSkeletonActors()) {
				actor.resize(width, height);
			}
		}

	}
}
