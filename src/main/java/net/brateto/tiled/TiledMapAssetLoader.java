/*
 * Builds a libGDX TiledMap from a map file for the AssetManager, using a TextureAtlas for all tile
 * images. getDependencies runs first: it passes the file's bytes through Base64.xorCrypt, parses
 * the result into root and lists the atlases to preload. loadAsync then locates the atlas and
 * calls parseMap, which turns root into tilesets, tile layers and object layers. loadSync only
 * applies texture filters and hands back the map. Per-load values live in instance fields, while
 * static fields keep the last atlas provider, the last tilesets and tileGroups, which maps a gid
 * to collision shapes that object layers expand.
 */
package net.brateto.tiled;

import com.badlogic.gdx.assets.AssetDescriptor;
import com.badlogic.gdx.assets.AssetLoaderParameters;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.AsynchronousAssetLoader;
import com.badlogic.gdx.assets.loaders.resolvers.InternalFileHandleResolver;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasRegion;
import com.badlogic.gdx.maps.MapLayer;
import com.badlogic.gdx.maps.MapObject;
import com.badlogic.gdx.maps.MapProperties;
import com.badlogic.gdx.maps.objects.EllipseMapObject;
import com.badlogic.gdx.maps.objects.PolygonMapObject;
import com.badlogic.gdx.maps.objects.PolylineMapObject;
import com.badlogic.gdx.maps.objects.RectangleMapObject;
import com.badlogic.gdx.maps.tiled.TiledMap;
import com.badlogic.gdx.maps.tiled.TiledMapTile;
import com.badlogic.gdx.maps.tiled.TiledMapTileLayer;
import com.badlogic.gdx.maps.tiled.TiledMapTileSet;
import com.badlogic.gdx.maps.tiled.TiledMapTileSets;
import com.badlogic.gdx.maps.tiled.tiles.StaticTiledMapTile;
import com.badlogic.gdx.math.Ellipse;
import com.badlogic.gdx.math.Polygon;
import com.badlogic.gdx.math.Polyline;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Base64Coder;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.IntArray;
import com.badlogic.gdx.utils.ObjectMap;
import com.badlogic.gdx.utils.StreamUtils;
import com.badlogic.gdx.utils.XmlReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

/**
 * AssetLoader for TiledMap object.
 *
 */
public final class TiledMapAssetLoader extends AsynchronousAssetLoader<TiledMap, TiledMapLoaderParameters> {

    /*const values*/
    public static final MapKeys tags = new MapKeys();

    /** Tileset cache in map when shared */
    private static TiledMapTileSets tileSets = null;
    /** atlas path cache when shared */
    private static String atlasPath = "";

    /**
     * Provider created by the most recent loadAsync; parseMap receives it as an argument and asks
     * it for the atlas by path.
     */
    private static AtlasProvider atlasCache = null;

    /**
     * Keyed by gid (a tileset's firstgid plus the tile's local id). Each MapLoadContext holds the
     * shapes drawn on that tile, the tileset's tile size, its property element and the mirrored
     * copies that mirrorObjects fills in lazily. Filled while tilesets are parsed and read when
     * object layers are parsed.
     */
    private static ObjectMap<Integer, MapLoadContext> tileGroups = new ObjectMap<Integer, MapLoadContext>();

    /**
     * Parsed document set by collectDependencies; loadAsync reads it without parsing again, so
     * getDependencies must have run for the same file beforehand, which AssetManager does before
     * calling loadAsync.
     */
    protected XmlReader.Element root;
    /**
     * Map-wide tile size from the root element. With normalized set, object coordinates are
     * divided by these, so a value of 32 turns x = 64 into 2.
     */
    protected int tileWidth;
    protected int tileHeight;
    /**
     * Map size in pixels, cells times tile size: 40 cells of 16 px give 640. pixelHeight turns y
     * values that grow downward into y-up coordinates as pixelHeight - y.
     */
    protected int pixelWidth;
    protected int pixelHeight;
    /**
     * Written by loadAsync and returned by loadSync; cleared at the start of each loadAsync so a
     * failed load does not hand back a previous map.
     */
    protected TiledMap loadedMap;
    protected XmlReader parser = new XmlReader();
    /**
     * Copied from parameter.convertObjectToTileSpace on each load; when true, object positions and
     * sizes are expressed in tiles instead of pixels.
     */
    protected boolean normalized = false;
    /**
     * Atlas textures gathered during parsing only when generateMipMaps is requested, so that
     * loadSync can set their filters.
     */
    protected Array<Texture> textures = new Array<>();
    /** true if shared cache is enabled */
    private boolean cacheShared = false;

    /**
     * Creates loader
     */
    public TiledMapAssetLoader() {
        // File names given to this loader are resolved as internal files.
        super(new InternalFileHandleResolver());
    }

    /**
     * Clears shared cache
     */
    public static void clearCache() {
        // Resets every static field, so nothing from an earlier map carries over; loadAsync calls
        // this on every load.
        tileSets = null;
        atlasPath = "";
        atlasCache = null;
        tileGroups.clear();
    }

    /**
     * Besides listing atlas dependencies, this call parses the file and stores root, which
     * loadAsync relies on.
     */
    @Override
    public final Array<AssetDescriptor> getDependencies(String fileName, FileHandle tmxFile, TiledMapLoaderParameters parameter) {
        return collectDependencies(tmxFile);
    }

    /**
     * Starts asynchronous loading process.
     *
     * @param manager asynchronous asset manager
     * @param fileName name of map file
     * @param tmxFile map file handle
     * @param parameter loading parameter
     */
    @Override
    public final void loadAsync(
            final AssetManager manager,
            final String fileName,
            final FileHandle tmxFile,
            final TiledMapLoaderParameters parameter) {
        // Stays null unless a declared or sibling atlas is found; a null value aborts the load
        // below.
        FileHandle atlasHandle = null;
        this.loadedMap = null;
        this.textures.clear();
        // Reset on every load because the same loader instance serves several files.
        if (parameter != null) {
            this.normalized = parameter.convertObjectToTileSpace;
        } else {
            this.normalized = false;
        }
        try {
            // Takes the first region52Name child under root's region13Name child whose
            // region20Name equals region53Name and whose path (region21Name attribute, else the
            // element text) is non-empty, resolved against the map's folder. collectDependencies
            // matches these names with startsWith, this loop needs an exact match.
            final XmlReader.Element elementRegion13Name = root.getChildByName(TiledMapAssetLoader.tags.region13Name);
            if (elementRegion13Name != null) {
                for (final XmlReader.Element library : elementRegion13Name.getChildrenByName(TiledMapAssetLoader.tags.region52Name)) {
                    final String name = library.getAttribute(TiledMapAssetLoader.tags.region20Name, null);
                    String source = library.getAttribute(TiledMapAssetLoader.tags.region21Name, null);
                    if (name.equals(TiledMapAssetLoader.tags.region53Name)) {
                        if (source == null) {
                            source = library.getText();
                        }
                        if (source != null && source.length() != 0) {
                            atlasHandle = resolveRelative(tmxFile, source);
                            break;
                        }
                    }
                }
            } else {
                // Used only when root has no region13Name child: maps/level1.tmx looks for
                // maps/level1.atlas and takes it only if it exists. If the child is present but
                // holds no matching entry, there is no fallback and the load fails.
                final FileHandle atlasHandleTemp = tmxFile.sibling(tmxFile.nameWithoutExtension() + ".atlas");
                if (atlasHandleTemp.exists()) {
                    atlasHandle = atlasHandleTemp;
                }
            }
            if (atlasHandle == null) {
                throw new GdxRuntimeException("Couldn't load atlas");
            }

            // The static caches are emptied first, so the provider is always new here; it is built
            // over the manager and recorded with the atlas path in the static fields.
            clearCache();
            cacheShared = false;
            final AtlasProvider actualCache;
            if (this.cacheShared) {
                actualCache = TiledMapAssetLoader.atlasCache;
            } else {
                actualCache = new AssetAtlasProvider(manager);
                TiledMapAssetLoader.atlasCache = actualCache;
                TiledMapAssetLoader.atlasPath = atlasHandle.path();
            }
            // All parsing happens here, off the rendering thread; any exception, including
            // GdxRuntimeException from the parsers, is rewrapped with the file name.
            this.loadedMap = parseMap(root, tmxFile, actualCache, parameter);
        } catch (Exception e) {
            throw new GdxRuntimeException("Couldn't load tilemap '" + fileName + "'", e);
        }
    }

    /**
     * Load Tiled Map
     *
     * @return TiledMap
     */
    @Override
    public final TiledMap loadSync(
            final AssetManager manager,
            final String fileName,
            final FileHandle file,
            final TiledMapLoaderParameters parameter) {
        // loadSync is called on the rendering thread, where Texture.setFilter may touch GL state.
        // textures is only filled when generateMipMaps was set, and a null parameter leaves the
        // filters as they were.
        if (parameter != null) {
            final Texture.TextureFilter minFilter = parameter.minFilter;
            final Texture.TextureFilter magFilter = parameter.magFilter;
            for (Texture tex : this.textures) {
                tex.setFilter(minFilter, magFilter);
            }
        }
        return this.loadedMap;
    }

    /**
     * Reads the whole file, clones it only to get an output buffer of the same length, and lets
     * Base64.xorCrypt write the transformed bytes into that buffer before UTF-8 decoding and XML
     * parsing. The parsed root is kept for loadAsync.
     */
    private Array<AssetDescriptor> collectDependencies(FileHandle tmxFile) {
        Array<AssetDescriptor> dependencies = new Array<>();
        try {
            final byte[] b = tmxFile.readBytes();
            final byte[] decrypted = b.clone();
            Base64.xorCrypt(b, decrypted, Base64.key.getBytes());
            this.root = parser.parse(new String(decrypted, "UTF-8"));
            // Each region52Name child whose region20Name starts with region53Name becomes a
            // TextureAtlas descriptor, so the manager loads those atlases before loadAsync.
            // Without a region13Name child the list is empty, and a sibling .atlas file is not
            // declared as a dependency.
            final XmlReader.Element elementRegion13Name = root.getChildByName(TiledMapAssetLoader.tags.region13Name);
            if (elementRegion13Name != null) {
                for (final XmlReader.Element library : elementRegion13Name.getChildrenByName(TiledMapAssetLoader.tags.region52Name)) {
                    // These getAttribute calls have no default, so an entry lacking either
                    // attribute makes XmlReader throw.
                    final String name = library.getAttribute(TiledMapAssetLoader.tags.region20Name);
                    final String source = library.getAttribute(TiledMapAssetLoader.tags.region21Name);
                    if (name.startsWith(TiledMapAssetLoader.tags.region53Name)) {
                        final FileHandle atlasHandle = resolveRelative(tmxFile, source);
                        dependencies.add(new AssetDescriptor<>(atlasHandle, TextureAtlas.class));
                    }
                }
            }
        } catch (IOException e) {
            // Only IOException, such as an unsupported charset, is mapped here; XML parse errors
            // propagate as thrown by XmlReader.
            throw new GdxRuntimeException("Unable to parse .tmx file.");
        }
        return dependencies;
    }

    /**
     * Map-level attributes default to 0 and are copied into the map properties; region7Name and
     * region12Name are only stored when present.
     */
    private TiledMap parseMap(final XmlReader.Element root, final FileHandle tmxFile, final AtlasProvider atlasCache, final TiledMapLoaderParameters parameters) {
        final TiledMap map = new TiledMap();
        final String mapOrientation = root.getAttribute(TiledMapAssetLoader.tags.region7Name, null);
        final int mapRegion2Name = root.getIntAttribute(TiledMapAssetLoader.tags.region2Name, 0);
        final int mapRegion3Name = root.getIntAttribute(TiledMapAssetLoader.tags.region3Name, 0);
        final int tileRegion4Name = root.getIntAttribute(TiledMapAssetLoader.tags.region4Name, 0);
        final int tileRegion5Name = root.getIntAttribute(TiledMapAssetLoader.tags.region5Name, 0);
        final String mapBackgroundColor = root.getAttribute(TiledMapAssetLoader.tags.region12Name, null);
        final MapProperties mapProperties = map.getProperties();
        if (mapOrientation != null) {
            mapProperties.put(TiledMapAssetLoader.tags.region7Name, mapOrientation);
        }
        mapProperties.put(TiledMapAssetLoader.tags.region2Name, mapRegion2Name);
        mapProperties.put(TiledMapAssetLoader.tags.region3Name, mapRegion3Name);
        mapProperties.put(TiledMapAssetLoader.tags.region4Name, tileRegion4Name);
        mapProperties.put(TiledMapAssetLoader.tags.region5Name, tileRegion5Name);
        if (mapBackgroundColor != null) {
            mapProperties.put(TiledMapAssetLoader.tags.region12Name, mapBackgroundColor);
        }
        // Example: 30 cells of 32 px give pixelWidth 960. Object parsing later depends on these
        // fields, so they must be set before any layer is read.
        this.tileWidth = tileRegion4Name;
        this.tileHeight = tileRegion5Name;
        this.pixelWidth = mapRegion2Name * tileRegion4Name;
        this.pixelHeight = mapRegion3Name * tileRegion5Name;

        if (this.cacheShared) {
            for (TiledMapTileSet set : TiledMapAssetLoader.tileSets) {
                map.getTileSets().addTileSet(set);
            }
        } else {
            // Dropped so that gids registered for a previous map cannot attach shapes to this one.
            tileGroups.clear();
        }

        // First pass in document order: region13Name fills map properties, region15Name builds a
        // tileset, region16Name builds a tile layer. A tile layer looks tiles up immediately, so a
        // tileset must come before any layer that uses it.
        final int len = root.getChildCount();
        for (int i = 0; i < len; i++) {
            XmlReader.Element tryChild = root.getChild(i);
            final String name = tryChild.getName();
            if (name.equals(TiledMapAssetLoader.tags.region13Name)) {
                readProperties(map.getProperties(), tryChild);
            } else if (name.equals(TiledMapAssetLoader.tags.region15Name)) {
                if (!this.cacheShared) {
                    if (tryChild.getName().equals(TiledMapAssetLoader.tags.region15Name)) {
                        String imageSource = "";
                        int imageWidth = 0;
                        int imageHeight = 0;

                        // Inline attributes are read first; firstgid defaults to 1 and is always
                        // taken from the map's element, even when the rest comes from an external
                        // file.
                        String tileRegion20Name = tryChild.get(TiledMapAssetLoader.tags.region20Name, null);
                        final int firstgid = tryChild.getIntAttribute(TiledMapAssetLoader.tags.region18Name, 1);
                        int tileWidth = tryChild.getIntAttribute(TiledMapAssetLoader.tags.region4Name, 0);
                        int tileHeight = tryChild.getIntAttribute(TiledMapAssetLoader.tags.region5Name, 0);
                        int spacing = tryChild.getIntAttribute(TiledMapAssetLoader.tags.region22Name, 0);
                        int margin = tryChild.getIntAttribute(TiledMapAssetLoader.tags.region23Name, 0);
                        String source = tryChild.getAttribute(TiledMapAssetLoader.tags.region19Name, null);
                        int offsetX = 0;
                        int offsetY = 0;

                        // With a source attribute, that file is parsed with the plain parser (no
                        // xorCrypt) and tryChild is replaced, so every later lookup for tiles,
                        // offset and properties reads from the external file. Only
                        // SerializationException is turned into the message below.
                        if (source != null) {
                            final FileHandle tsx = resolveRelative(tmxFile, source);
                            try {
                                tryChild = this.parser.parse(tsx);
                                tileRegion20Name = tryChild.get(TiledMapAssetLoader.tags.region20Name, null);
                                tileWidth = tryChild.getIntAttribute(TiledMapAssetLoader.tags.region4Name, 0);
                                tileHeight = tryChild.getIntAttribute(TiledMapAssetLoader.tags.region5Name, 0);
                                spacing = tryChild.getIntAttribute(TiledMapAssetLoader.tags.region22Name, 0);
                                margin = tryChild.getIntAttribute(TiledMapAssetLoader.tags.region23Name, 0);
                                XmlReader.Element offset = tryChild.getChildByName(TiledMapAssetLoader.tags.region25Name);
                                if (offset != null) {
                                    offsetX = offset.getIntAttribute(TiledMapAssetLoader.tags.region58Name, 0);
                                    offsetY = offset.getIntAttribute(TiledMapAssetLoader.tags.region59Name, 0);
                                }
                                XmlReader.Element imageRegion26Name = tryChild.getChildByName(TiledMapAssetLoader.tags.region26Name);
                                if (imageRegion26Name != null) {
                                    imageSource = imageRegion26Name.getAttribute(TiledMapAssetLoader.tags.region19Name);
                                    imageWidth = imageRegion26Name.getIntAttribute(TiledMapAssetLoader.tags.region2Name, 0);
                                    imageHeight = imageRegion26Name.getIntAttribute(TiledMapAssetLoader.tags.region3Name, 0);
                                }
                            } catch (com.badlogic.gdx.utils.SerializationException e) {
                                throw new GdxRuntimeException("Error parsing external tileset.");
                            }
                        } else {
                            // Inline case: region25Name supplies the drawing offset and
                            // region26Name the image path and size.
                            XmlReader.Element imageRegion25Name = tryChild.getChildByName(TiledMapAssetLoader.tags.region25Name);
                            if (imageRegion25Name != null) {
                                offsetX = imageRegion25Name.getIntAttribute(TiledMapAssetLoader.tags.region58Name, 0);
                                offsetY = imageRegion25Name.getIntAttribute(TiledMapAssetLoader.tags.region59Name, 0);
                            }
                            final XmlReader.Element imageRegion26Name = tryChild.getChildByName(TiledMapAssetLoader.tags.region26Name);
                            if (imageRegion26Name != null) {
                                imageSource = imageRegion26Name.getAttribute(TiledMapAssetLoader.tags.region19Name);
                                imageWidth = imageRegion26Name.getIntAttribute(TiledMapAssetLoader.tags.region2Name, 0);
                                imageHeight = imageRegion26Name.getIntAttribute(TiledMapAssetLoader.tags.region3Name, 0);
                            }
                        }

                        // The atlas comes from the map property region53Name, which exists only if
                        // the map's region13Name element appeared earlier in this loop; otherwise
                        // the sibling .atlas file name is used, and with neither the load fails.
                        String atlasName = map.getProperties().get(TiledMapAssetLoader.tags.region53Name, String.class);
                        if (atlasName == null) {
                            final FileHandle atlasHandleTemp = tmxFile.sibling(tmxFile.nameWithoutExtension() + ".atlas");
                            if (atlasHandleTemp.exists()) {
                                atlasName = atlasHandleTemp.name();
                            }
                        }
                        if (atlasName == null) {
                            throw new GdxRuntimeException("The map is missing the 'atlas' property");
                        }

                        // The relative path is passed through the loader's resolver so the
                        // provider is asked with the same path form the manager uses.
                        final FileHandle atlasHandle = resolve(resolveRelative(tmxFile, atlasName).path());
                        final TextureAtlas atlas = atlasCache.getAtlas(atlasHandle.path());
                        // Regions named after the atlas file's base name are the numbered tiles:
                        // tiles.atlas supplies regions called tiles.
                        final String atlasTileName = atlasHandle.nameWithoutExtension();
                        if (parameters != null && parameters.generateMipMaps) {
                            for (final Texture texture : atlas.getTextures()) {
                                textures.add(texture);
                            }
                        }
                        final TiledMapTileSet tileset = new TiledMapTileSet();
                        final MapProperties props = tileset.getProperties();
                        tileset.setName(tileRegion20Name);
                        props.put(TiledMapAssetLoader.tags.region18Name, firstgid);
                        props.put(TiledMapAssetLoader.tags.region54Name, imageSource);
                        props.put(TiledMapAssetLoader.tags.region55Name, imageWidth);
                        props.put(TiledMapAssetLoader.tags.region56Name, imageHeight);
                        props.put(TiledMapAssetLoader.tags.region4Name, tileWidth);
                        props.put(TiledMapAssetLoader.tags.region5Name, tileHeight);
                        props.put(TiledMapAssetLoader.tags.region23Name, margin);
                        props.put(TiledMapAssetLoader.tags.region22Name, spacing);

                        // Integer division: a 256 x 128 image with 32 px tiles gives 8 columns and
                        // 4 rows, 32 tiles. A tile width or height of 0 throws
                        // ArithmeticException, which loadAsync wraps.
                        final int columns = imageWidth / tileWidth;
                        final int rows = imageHeight / tileHeight;

                        final int tileCount = rows * columns;

                        // A region's index plus one is taken as the global tile id and kept only
                        // inside [firstgid, firstgid + tileCount). With firstgid 33 and 16 tiles,
                        // indices 32 to 47 become ids 33 to 48; other indices belong to other
                        // tilesets and are skipped.
                        final Iterator<AtlasRegion> tiles = atlas.findRegions(atlasTileName).iterator();
                        while (tiles.hasNext()) {
                            final AtlasRegion tile = tiles.next();
                            if (tile != null) {
                                final int tileId = tile.index + 1;
                                if (tileId >= firstgid && tileId < (firstgid + tileCount)) {
                                    final TiledMapTile tiledMapTile = new StaticTiledMapTile(tile);
                                    tiledMapTile.setId(tileId);
                                    tiledMapTile.setOffsetX(offsetX);
                                    // The offset's y is negated because the file measures y
                                    // downward and libGDX upward.
                                    tiledMapTile.setOffsetY(-offsetY);
                                    tileset.putTile(tileId, tiledMapTile);
                                }
                            }
                        }

                        // Each region27Name child describes one tile; its region28Name local id is
                        // added to firstgid, so local id 5 in a tileset starting at 33 is gid 38.
                        final Iterator<XmlReader.Element> tileElements = tryChild.getChildrenByName(TiledMapAssetLoader.tags.region27Name).iterator();
                        final Array<AnimatedTile> animatedTiles = new Array<>();
                        while (tileElements.hasNext()) {
                            final XmlReader.Element tileElement = tileElements.next();
                            int localtid = tileElement.getIntAttribute(TiledMapAssetLoader.tags.region28Name, 0);

                            int shapeId = firstgid + localtid;

                            // A tile not supplied by numbered regions is built from its own image:
                            // "rock.png" looks up region "rock". A missing region throws, and an
                            // image name without a dot makes substring throw.
                            TiledMapTile tile = tileset.getTile(shapeId);
                            if (tile == null) {
                                final XmlReader.Element imageRegion26Name = tileElement.getChildByName(TiledMapAssetLoader.tags.region26Name);
                                if (imageRegion26Name != null) {
                                    final String image = imageRegion26Name.getAttribute(TiledMapAssetLoader.tags.region19Name);
                                    final String region = image.substring(0, image.lastIndexOf('.'));
                                    final AtlasRegion atlasRegion = atlas.findRegion(region);
                                    if (atlasRegion == null) {
                                        throw new GdxRuntimeException("Tileset region not found: " + region);
                                    }
                                    tile = new StaticTiledMapTile(atlasRegion);
                                    tile.setId(shapeId);
                                    tile.setOffsetX(offsetX);
                                    tile.setOffsetY(-offsetY);
                                    tileset.putTile(shapeId, tile);
                                }
                            }

                            if (tile != null) {
                                // Each frame's region50Name is a local id resolved against tiles
                                // already in the tileset, with region51Name as its interval. A
                                // frame id not yet present yields null in the frame list.
                                final XmlReader.Element animation = tileElement.getChildByName(TiledMapAssetLoader.tags.region31Name);
                                if (animation != null) {
                                    final Array<StaticTiledMapTile> staticTiles = new Array<>();
                                    final IntArray intervals = new IntArray();
                                    for (final XmlReader.Element frame : animation.getChildrenByName(TiledMapAssetLoader.tags.region57Name)) {
                                        staticTiles.add((StaticTiledMapTile) tileset.getTile(firstgid + frame.getIntAttribute(TiledMapAssetLoader.tags.region50Name)));
                                        intervals.add(frame.getIntAttribute(TiledMapAssetLoader.tags.region51Name));
                                    }
                                    // Animated tiles are only collected here and put into the
                                    // tileset after the loop, so frames of later animations still
                                    // resolve to the static tiles rather than to animated ones.
                                    final AnimatedTile animatedTile = new AnimatedTile(intervals, staticTiles);
                                    animatedTile.setId(tile.getId());
                                    animatedTiles.add(animatedTile);
                                    tile = animatedTile;
                                }

                                // The tile element's region29Name and region30Name attributes are
                                // copied into the tile's properties when present.
                                String type = tileElement.getAttribute(TiledMapAssetLoader.tags.region29Name, null);
                                if (type != null) {
                                    tile.getProperties().put(TiledMapAssetLoader.tags.region29Name, type);
                                }

                                String tileName = tileElement.getAttribute(TiledMapAssetLoader.tags.region30Name, null);
                                if (tileName != null) {
                                    tile.getProperties().put(TiledMapAssetLoader.tags.region30Name, tileName);
                                }

                                // Tileset-wide properties are merged into the tile's own properties
                                XmlReader.Element properties = tileElement.getChildByName(TiledMapAssetLoader.tags.region13Name);
                                // With no own property element, the tileset's element is attached
                                // to the tile element itself; otherwise tileset properties are
                                // added only where the tile lacks that name, so the tile's value
                                // wins. hasPropertyNamed returns true for a null name, so unnamed
                                // entries are never copied.
                                if (properties == null) {
                                    properties = tryChild.getChildByName(TiledMapAssetLoader.tags.region13Name);
                                    if (properties != null) {
                                        tileElement.addChild(properties);
                                    }
                                } else {
                                    XmlReader.Element superProperties = tryChild.getChildByName(TiledMapAssetLoader.tags.region13Name);
                                    if (superProperties != null) {
                                        for (final XmlReader.Element property : superProperties.getChildrenByName(TiledMapAssetLoader.tags.region52Name)) {
                                            final String rName = property.getAttribute(TiledMapAssetLoader.tags.region20Name, null);
                                            if (!hasPropertyNamed(rName, properties)) {
                                                properties.addChild(property);
                                            }
                                        }
                                    }
                                }

                                if (properties != null) {
                                    readProperties(tile.getProperties(), properties);
                                }

                                // Shapes are registered with the tileset's tile size, not the
                                // map's, because the shapes are drawn in that tile's pixel space.
                                registerObjectGroups(shapeId, tileElement, tileWidth, tileHeight);
                            }
                        }

                        // Replaces the static entry under the same id with its animated version.
                        for (final AnimatedTile tile : animatedTiles) {
                            tileset.putTile(tile.getId(), tile);
                        }

                        // Tileset-level properties go to the tileset itself, which is then added
                        // in document order; tile layers search tilesets in that order.
                        final XmlReader.Element properties = tryChild.getChildByName(TiledMapAssetLoader.tags.region13Name);
                        if (properties != null) {
                            readProperties(tileset.getProperties(), properties);
                        }
                        map.getTileSets().addTileSet(tileset);
                    }
                }
            } else if (name.equals(TiledMapAssetLoader.tags.region16Name)) {
                parseLayer(map, tryChild);
            }
        }
        // Second pass: object layers are read only after every tileset and tile layer, so
        // tileGroups and the tilesets are complete when tile objects are resolved.
        int length = root.getChildCount();
        for (int i = 0; i < length; ++i) {
            XmlReader.Element tryChild = root.getChild(i);
            if (tryChild.getName().equals(TiledMapAssetLoader.tags.region17Name)) {
                parseObjectLayer(map, tryChild);
            }
        }
        // Kept in the static field for reuse by a shared-cache load.
        TiledMapAssetLoader.tileSets = map.getTileSets();

        return map;
    }

    /**
     * Records the collision shapes drawn on one tile under its gid. Shapes stay in the tile's
     * pixel space with y pointing down for rectangles and ellipses, while polygon and polyline
     * points have y negated; parseObjectLayer places them later.
     */
    private void registerObjectGroups(int gid, XmlReader.Element element, float tileWidth, float tileHeight) {
        // Only tiles with a non-empty object group are registered
        if (element.getChildByName(TiledMapAssetLoader.tags.region17Name) == null
                || element.getChildByName(TiledMapAssetLoader.tags.region17Name).getChildCount() <= 0) {
            return;
        }
        // One context per gid is reused. It holds the tileset's tile width and height, which
        // mirrorObjects uses to reflect shapes.
        MapLoadContext loadContext = tileGroups.get(gid, null);
        if (loadContext == null) {
            loadContext = new MapLoadContext();
        }
        loadContext.tileWidth = tileWidth;
        loadContext.tileHeight = tileHeight;
        // The tile's property element, or null; it is merged into objects placing this tile and is
        // overwritten on each call.
        loadContext.properties = element.getChildByName(TiledMapAssetLoader.tags.region13Name);

        // Objects are appended to an existing list, never replaced.
        if (loadContext.allObjects == null) {
            loadContext.allObjects = new Array<MapObject>();
        }
        for (int o = 0; o < element.getChildByName(TiledMapAssetLoader.tags.region17Name).getChildCount(); o++) {
            XmlReader.Element object = element.getChildByName(TiledMapAssetLoader.tags.region17Name).getChild(o);
            float objX = object.getFloatAttribute(TiledMapAssetLoader.tags.region58Name, 0);
            float objY = object.getFloatAttribute(TiledMapAssetLoader.tags.region59Name, 0);
            float objW = object.getFloatAttribute(TiledMapAssetLoader.tags.region2Name, 0);
            float objH = object.getFloatAttribute(TiledMapAssetLoader.tags.region3Name, 0);
            MapObject mapObject = null;

            if (object.getChildCount() > 0) {
                XmlReader.Element child = null;
                if ((child = object.getChildByName(TiledMapAssetLoader.tags.region46Name)) != null) {
                    // Points are space-separated "x,y" pairs with y negated: "0,0 16,0 16,8" gives
                    // vertices 0, 0, 16, 0, 16, -8.
                    String[] points = child.getAttribute(TiledMapAssetLoader.tags.region49Name).split(" ");
                    float[] vertices = new float[points.length * 2];
                    for (int p = 0; p < points.length; p++) {
                        String[] point = points[p].split(",");
                        vertices[p * 2] = Float.parseFloat(point[0]);
                        vertices[p * 2 + 1] = -Float.parseFloat(point[1]);
                    }
                    Polygon polygon = new Polygon(vertices);
                    polygon.setPosition(objX, objY);
                    mapObject = new PolygonMapObject(polygon);
                } else if ((child = object.getChildByName(TiledMapAssetLoader.tags.region47Name)) != null) {
                    String[] points = child.getAttribute(TiledMapAssetLoader.tags.region49Name).split(" ");
                    float[] vertices = new float[points.length * 2];
                    for (int p = 0; p < points.length; p++) {
                        String[] point = points[p].split(",");
                        vertices[p * 2] = Float.parseFloat(point[0]);
                        vertices[p * 2 + 1] = -Float.parseFloat(point[1]);
                    }
                    Polyline polyline = new Polyline(vertices);
                    polyline.setPosition(objX, objY);
                    mapObject = new PolylineMapObject(polyline);
                } else if (object.getChildByName(TiledMapAssetLoader.tags.region48Name) != null) {
                    // An ellipse becomes a circle of the smaller side, centred in the original
                    // box: 20 x 10 at x 0 gives a 10 x 10 circle at x 5, y unchanged.
                    float min = Math.min(objW, objH);
                    mapObject = new EllipseMapObject((objW - min) / 2 + objX, (objH - min) / 2 + objY, min, min);
                }
            }

            if (mapObject == null) {
                // An object without a recognised shape child is kept as a rectangle of its box.
                mapObject = new RectangleMapObject(objX, objY, objW, objH);
            }
            loadContext.allObjects.add(mapObject);
        }
        // Stored back in case the context was created above.
        tileGroups.put(gid, loadContext);
    }

    /**
     * Builds one tile layer; tile size comes from the parent root element, visibility defaults to
     * visible (value 1) and opacity to 1.
     */
    private static void parseLayer(final TiledMap map, final XmlReader.Element element) {
        if (!element.getName().equals(TiledMapAssetLoader.tags.region16Name)) {
            return;
        }
        final String name = element.getAttribute(TiledMapAssetLoader.tags.region20Name, null);
        final int layerWidth = element.getIntAttribute(TiledMapAssetLoader.tags.region2Name, 0);
        final int layerHeight = element.getIntAttribute(TiledMapAssetLoader.tags.region3Name, 0);
        final int tileWidth = element.getParent().getIntAttribute(TiledMapAssetLoader.tags.region4Name, 0);
        final int tileHeight = element.getParent().getIntAttribute(TiledMapAssetLoader.tags.region5Name, 0);
        final boolean visible = element.getIntAttribute(TiledMapAssetLoader.tags.visibleKey, 1) == 1;
        final float opacity = element.getFloatAttribute(TiledMapAssetLoader.tags.opacityKey, 1.0f);
        final TiledMapTileLayer layer = new TiledMapTileLayer(layerWidth, layerHeight, tileWidth, tileHeight);

        layer.setVisible(visible);
        layer.setOpacity(opacity);
        layer.setName(name);

        // Ids arrive row-major from the top row, index y * layerWidth + x.
        final int[] ids = decodeTileData(element, layerWidth, layerHeight);
        final TiledMapTileSets tilesets = map.getTileSets();

        for (int y = 0; y < layerHeight; y++) {
            for (int x = 0; x < layerWidth; x++) {
                final int id = ids[y * layerWidth + x];

                // The top three bits carry the flip flags named here; masking them off leaves the
                // gid, so 0x80000005 is gid 5 flipped horizontally.
                final boolean flipHorizontally = (id & 0x80000000) != 0;
                final boolean flipVertically = (id & 0x40000000) != 0;
                final boolean flipDiagonally = (id & 0x20000000) != 0;

                final TiledMapTile tile = tilesets.getTile(id & ~0xE0000000);
                // Gid 0 and gids absent from every tileset leave the cell empty.
                if (tile != null) {
                    TiledMapTileLayer.Cell cell = new TiledMapTileLayer.Cell();
                    // Diagonal flip is expressed through rotation: with both other flips it
                    // becomes horizontal flip plus 270, with horizontal alone 270, with vertical
                    // alone 90, and alone vertical flip plus 270.
                    if (flipDiagonally) {
                        if (flipHorizontally && flipVertically) {
                            cell.setFlipHorizontally(true);
                            cell.setRotation(TiledMapTileLayer.Cell.ROTATE_270);
                        } else if (flipHorizontally) {
                            cell.setRotation(TiledMapTileLayer.Cell.ROTATE_270);
                        } else if (flipVertically) {
                            cell.setRotation(TiledMapTileLayer.Cell.ROTATE_90);
                        } else {
                            cell.setFlipVertically(true);
                            cell.setRotation(TiledMapTileLayer.Cell.ROTATE_270);
                        }
                    } else {
                        cell.setFlipHorizontally(flipHorizontally);
                        cell.setFlipVertically(flipVertically);
                    }
                    cell.setTile(tile);
                    // Rows are stored bottom-up: in a 20-row layer the first row read, y = 0, goes
                    // to row 19.
                    layer.setCell(x, layerHeight - 1 - y, cell);
                }
            }
        }

        final XmlReader.Element properties = element.getChildByName(TiledMapAssetLoader.tags.region13Name);
        if (properties != null) {
            readProperties(layer.getProperties(), properties);
        }
        map.getLayers().add(layer);
    }

    /**
     * Returns layerWidth * layerHeight gids. A data element without an encoding attribute is
     * rejected; region40Name means comma-separated text and region37Name means Base64 with
     * optional compression.
     */
    private static int[] decodeTileData(final XmlReader.Element element, final int layerWidth, final int layerHeight) {
        InputStream in = null;
        final XmlReader.Element data = element.getChildByName(TiledMapAssetLoader.tags.region38Name);
        final String encoding = data.getAttribute(TiledMapAssetLoader.tags.region36Name, null);
        if (encoding == null) { // no 'encoding' attribute means that the encoding is XML
            throw new GdxRuntimeException("Unsupported encoding (XML) for TMX Layer Data");
        }
        int[] ids = new int[layerWidth * layerHeight];
        if (encoding.equals(TiledMapAssetLoader.tags.region40Name)) {
            final String[] tiles = data.getText().split(",");
            for (int i = 0; i < tiles.length; i++) {
                // Parsed as long then cast, so a value such as 2147483653 keeps its bit pattern as
                // 0x80000005 with the flip bit set. More values than cells throws
                // ArrayIndexOutOfBoundsException; fewer leave trailing cells at 0.
                ids[i] = (int) Long.parseLong(tiles[i].trim());
            }
        } else if (!encoding.equals(TiledMapAssetLoader.tags.region37Name)) {
            throw new GdxRuntimeException("Unrecognised encoding (" + encoding + ") for TMX Layer Data");
        } else {
            try {
                String compression = data.getAttribute("compression", null);
                // Compression is read from the literal attribute "compression": region41Name
                // selects gzip, region42Name zlib inflation, absence means raw bytes, anything
                // else fails.
                final byte[] bytes = Base64Coder.decode(data.getText());

                if (compression == null) {
                    in = new ByteArrayInputStream(bytes);
                } else if (compression.equals(TiledMapAssetLoader.tags.region41Name)) {
                    in = new GZIPInputStream(new ByteArrayInputStream(bytes), bytes.length);
                } else if (compression.equals(TiledMapAssetLoader.tags.region42Name)) {
                    in = new InflaterInputStream(new ByteArrayInputStream(bytes));
                } else {
                    throw new GdxRuntimeException("Unrecognised compression (" + compression + ") for TMX Layer Data");
                }

                byte[] temp = new byte[4];
                for (int y = 0; y < layerHeight; y++) {
                    for (int x = 0; x < layerWidth; x++) {
                        // Reads exactly four bytes per cell, retrying short reads; an early end of
                        // stream raises the premature-end error.
                        int read = in.read(temp);
                        while (read < temp.length) {
                            final int curr = in.read(temp, read, temp.length - read);
                            if (curr == -1) {
                                break;
                            }
                            read += curr;
                        }
                        if (read != temp.length) {
                            throw new GdxRuntimeException("Error Reading TMX Layer Data: Premature end of tile data");
                        }
                        // Little-endian: bytes 05 00 00 80 give 0x80000005.
                        ids[y * layerWidth + x] = (temp[0] & 0xFF) | ((temp[1] & 0xFF) << 8) | ((temp[2] & 0xFF) << 16) | ((temp[3] & 0xFF) << 24);
                    }
                }

            } catch (final IOException e) {
                throw new GdxRuntimeException("Error Reading TMX Layer Data - IOException: " + e.getMessage());
            } finally {
                // Runs on every exit, and in may still be null when decoding failed first.
                StreamUtils.closeQuietly(in);
            }
        }
        return ids;
    }

    /**
     * Builds an object layer. The layer counts as imagescene when its properties hold
     * imagesceneKey with the text "true"; readProperties stores strings, so the comparison is by
     * text.
     */
    private void parseObjectLayer(TiledMap map, XmlReader.Element root) {
        if (!root.getName().equals(TiledMapAssetLoader.tags.region17Name)) {
            return;
        }
        final String name = root.getAttribute(TiledMapAssetLoader.tags.region20Name, null);
        final boolean visible = root.getIntAttribute(TiledMapAssetLoader.tags.visibleKey, 1) == 1;
        final MapLayer layer = new MapLayer();
        boolean imagescene = false;
        layer.setName(name);
        layer.setVisible(visible);

        final XmlReader.Element properties = root.getChildByName(TiledMapAssetLoader.tags.region13Name);
        if (properties != null) {
            readProperties(layer.getProperties(), properties);
            imagescene = layer.getProperties().get(TiledMapAssetLoader.tags.imagesceneKey) != null && layer.getProperties().get(TiledMapAssetLoader.tags.imagesceneKey).equals("true");
        }

        final Iterator<XmlReader.Element> objects = root.getChildrenByName(TiledMapAssetLoader.tags.objectKey).iterator();

        while (objects.hasNext()) {
            final XmlReader.Element element = objects.next();
            final long objectGid = Long.parseLong(element.getAttribute(TiledMapAssetLoader.tags.region43Name, "-1"));
            String objectType = element.getAttribute(TiledMapAssetLoader.tags.region60Name, "");
            // Order of tests: on an imagescene layer every object with a gid becomes a tile
            // object; elsewhere type tileRegionKey is parsed as a plain object and type
            // imagesceneKey as a tile object. Only the remaining visible objectKey elements reach
            // the collision branch, and invisible ones there are skipped.
            if (imagescene && objectGid > 0) {
                parseTileObject(map, layer, element);
            } else if (objectGid > 0 && objectType.equals(TiledMapAssetLoader.tags.tileRegionKey)) {
                parseObject(layer, element);
            } else if (objectGid > 0 && objectType.equals(TiledMapAssetLoader.tags.imagesceneKey)) { //Map object to tile object
                parseTileObject(map, layer, element);
            } else if (element.getName().equals(TiledMapAssetLoader.tags.objectKey) && element.getIntAttribute(TiledMapAssetLoader.tags.visibleKey, 1) == 1) {
                boolean flipHorizontally = false;
                boolean flipVertically = false;
                // Bit 31 sets horizontal, 0x40000000 vertical, and the diagonal bit sets both, so
                // a diagonal flip is mirrored on both axes.
                final long gidTemp = Long.parseLong(element.getAttribute(TiledMapAssetLoader.tags.region43Name, "-1"));
                int gid = -1;
                if (gidTemp != -1) {
                    gid = (int) (gidTemp & ~0xE0000000L);
                    flipHorizontally = (gidTemp & ~0x7FFFFFFFL) != 0;
                    flipVertically = (gidTemp & 0x40000000L) != 0;
                    if ((gidTemp & 0x20000000L) != 0) {
                        flipHorizontally = true;
                        flipVertically = true;
                    }
                }
                // Only gids with registered shapes are expanded; any other object has its gid
                // cleared to "-1" below and is parsed as a plain object with no gid property.
                if (gid > 0 && tileGroups.get(gid) != null) {
                    float tileWidth = tileGroups.get(gid).tileWidth;
                    float tileHeight = tileGroups.get(gid).tileHeight;

                    // A property element is created when missing and attached to the element
                    // further down.
                    XmlReader.Element objectProps = element.getChildByName(TiledMapAssetLoader.tags.region13Name);
                    if (objectProps == null) {
                        objectProps = new XmlReader.Element(TiledMapAssetLoader.tags.region13Name, element);
                    }

                    // An unnamed object is named from its tileset name, its region28Name attribute
                    // and the element's hash code, such as "trees12" plus the hash; with no
                    // tileset holding the gid the prefix is "null".
                    if ("".equals(element.getAttribute(TiledMapAssetLoader.tags.region20Name, ""))) {
                        String tsName = findTileSetName(gid, map.getTileSets());
                        String param = tsName + element.getAttribute(TiledMapAssetLoader.tags.region28Name, "") + element.hashCode();
                        element.setAttribute(TiledMapAssetLoader.tags.region20Name, param);
                    }

                    float objectX = element.getFloatAttribute(TiledMapAssetLoader.tags.region58Name);
                    // The element's y refers to the tile's lower edge in the file's downward y, so
                    // one tile height is subtracted to reach its upper edge.
                    float objectY = element.getFloatAttribute(TiledMapAssetLoader.tags.region59Name) - tileHeight;

                    // Keeps the original gid, flip bits included, as a property of the object.
                    XmlReader.Element gidElement = new XmlReader.Element(TiledMapAssetLoader.tags.region52Name, objectProps);
                    gidElement.setAttribute(TiledMapAssetLoader.tags.region20Name, TiledMapAssetLoader.tags.region43Name);
                    gidElement.setAttribute(TiledMapAssetLoader.tags.region21Name, String.valueOf(gidTemp));
                    objectProps.addChild(gidElement);

                    XmlReader.Element tileProperties = tileGroups.get(gid).properties;
                    // Properties defined on the tile are copied only where the object has none of
                    // that name, so the object's own value wins.
                    if (tileProperties != null) { //Copy shared properties that the object does not have yet
                        for (int ap = 0; ap < tileProperties.getChildrenByName(TiledMapAssetLoader.tags.region52Name).size; ap++) {
                            XmlReader.Element property = tileProperties.getChildrenByName(TiledMapAssetLoader.tags.region52Name).get(ap);
                            final String rName = property.getAttribute(TiledMapAssetLoader.tags.region20Name, null);

                            if (!hasPropertyNamed(rName, objectProps)) {
                                objectProps.addChild(property);
                            }
                        }
                    }

                    // Scale comes from the element's region63Name and region64Name attributes,
                    // defaulting to 1; same-named properties are removed below and re-added with
                    // these values.
                    float scaleX = element.getFloatAttribute(TiledMapAssetLoader.tags.region63Name, 1);
                    float scaleY = element.getFloatAttribute(TiledMapAssetLoader.tags.region64Name, 1);

                    float invTileWidth = normalized ? 1f / this.tileWidth : 1;
                    float invTileHeight = normalized ? 1f / this.tileHeight : 1;

                    if (hasPropertyNamed(TiledMapAssetLoader.tags.region63Name, objectProps)) {
                        for (int ap = 0; ap < objectProps.getChildrenByName(TiledMapAssetLoader.tags.region52Name).size; ap++) {
                            XmlReader.Element property = objectProps.getChildrenByName(TiledMapAssetLoader.tags.region52Name).get(ap);
                            final String rName = property.getAttribute(TiledMapAssetLoader.tags.region20Name);
                            if (TiledMapAssetLoader.tags.region63Name.equals(rName)) {
                                objectProps.removeChild(property);
                            }
                        }
                    }

                    if (hasPropertyNamed(TiledMapAssetLoader.tags.region64Name, objectProps)) {
                        for (int ap = 0; ap < objectProps.getChildrenByName(TiledMapAssetLoader.tags.region52Name).size; ap++) {
                            XmlReader.Element property = objectProps.getChildrenByName(TiledMapAssetLoader.tags.region52Name).get(ap);
                            final String rName = property.getAttribute(TiledMapAssetLoader.tags.region20Name);
                            if (TiledMapAssetLoader.tags.region64Name.equals(rName)) {
                                objectProps.removeChild(property);
                            }
                        }
                    }

                    XmlReader.Element gidScaleXElement = new XmlReader.Element(TiledMapAssetLoader.tags.region52Name, objectProps);
                    gidScaleXElement.setAttribute(TiledMapAssetLoader.tags.region20Name, TiledMapAssetLoader.tags.region63Name);
                    gidScaleXElement.setAttribute(TiledMapAssetLoader.tags.region21Name, String.valueOf(scaleX));
                    objectProps.addChild(gidScaleXElement);

                    XmlReader.Element gidScaleYElement = new XmlReader.Element(TiledMapAssetLoader.tags.region52Name, objectProps);
                    gidScaleYElement.setAttribute(TiledMapAssetLoader.tags.region20Name, TiledMapAssetLoader.tags.region64Name);
                    gidScaleYElement.setAttribute(TiledMapAssetLoader.tags.region21Name, String.valueOf(scaleY));
                    objectProps.addChild(gidScaleYElement);

                    // Swaps the element's property child for the merged one so parseObject reads
                    // the merged set.
                    if (objectProps != null) {
                        XmlReader.Element objectPropsTemp = element.getChildByName(TiledMapAssetLoader.tags.region13Name);
                        if (objectPropsTemp != null) {
                            element.removeChild(element.getChildByName(TiledMapAssetLoader.tags.region13Name));
                        }
                        element.addChild(objectProps);
                    }

                    // Clearing the gid and setting type bodyKey makes parseObject emit one body
                    // object without a gid property; the tile's shapes follow as separate
                    // fixtures.
                    element.setAttribute(TiledMapAssetLoader.tags.region43Name, "-1");
                    element.setAttribute(TiledMapAssetLoader.tags.region60Name, TiledMapAssetLoader.tags.bodyKey);

                    parseObject(layer, element);

                    // Shapes come back mirrored for the flip flags, or null when none can be
                    // built, in which case no fixtures are added.
                    Array<MapObject> mirrorObjects = mirrorObjects(tileGroups.get(gid), flipHorizontally, flipVertically);
                    if (mirrorObjects != null) {
                        for (int mo = 0; mo < mirrorObjects.size; mo++) {
                            MapObject mapObject = mirrorObjects.get(mo);
                            MapObject mObject = null;
                            if (mapObject instanceof PolygonMapObject) {
                                Polygon polygon = ((PolygonMapObject) mapObject).getPolygon();

                                Polygon polygon2 = new Polygon(new float[polygon.getVertices().length]);
                                // Each shape is scaled about the tile's centre: objectX 100, tile
                                // width 32, shape x 4, scaleX 2 gives 100 + 16 - (16 - 4) * 2 =
                                // 92. The y term is then flipped with pixelHeight, and both are
                                // multiplied by the tile-space factor when normalized.
                                polygon2.setPosition(((objectX + (tileWidth / 2) - ((tileWidth / 2) - polygon.getX()) * scaleX)) * invTileWidth,
                                        (pixelHeight - ((objectY + (tileHeight / 2) - ((tileHeight / 2) - polygon.getY()) * scaleY))) * invTileHeight);
                                for (int vert = 0; vert < polygon.getVertices().length / 2; vert++) {
                                    polygon2.getVertices()[vert * 2] = polygon.getVertices()[vert * 2] * invTileWidth * scaleX;
                                    polygon2.getVertices()[vert * 2 + 1] = polygon.getVertices()[vert * 2 + 1] * invTileHeight * scaleY;
                                }
                                mObject = new PolygonMapObject(polygon2);
                            } else if (mapObject instanceof PolylineMapObject) {
                                Polyline polyline = ((PolylineMapObject) mapObject).getPolyline();
                                Polyline polyline2 = new Polyline(new float[polyline.getVertices().length]);
                                polyline2.setPosition(((objectX + (tileWidth / 2) - ((tileWidth / 2) - polyline.getX()) * scaleX)) * invTileWidth,
                                        (pixelHeight - ((objectY + (tileHeight / 2) - ((tileHeight / 2) - polyline.getY()) * scaleY))) * invTileHeight);
                                for (int vert = 0; vert < polyline.getVertices().length / 2; vert++) {
                                    polyline2.getVertices()[vert * 2] = polyline.getVertices()[vert * 2] * invTileWidth * scaleX;
                                    polyline2.getVertices()[vert * 2 + 1] = polyline.getVertices()[vert * 2 + 1] * invTileHeight * scaleY;
                                }
                                mObject = new PolylineMapObject(polyline2);
                            } else if (mapObject instanceof EllipseMapObject) {
                                Ellipse ellipse = ((EllipseMapObject) mapObject).getEllipse();
                                // Rectangles and ellipses also subtract their scaled height so the
                                // y-up position is the lower edge: pixelHeight 640, objectY 168,
                                // rect y 8, height 10 gives 640 - 176 - 10 = 454.
                                mObject = new EllipseMapObject(((objectX + (tileWidth / 2) - ((tileWidth / 2) - ellipse.x) * scaleX)) * invTileWidth,
                                        (pixelHeight - ((objectY + (tileHeight / 2) - ((tileHeight / 2) - ellipse.y) * scaleY))) * invTileHeight - ellipse.height * invTileHeight * scaleY,
                                        ellipse.width * invTileWidth * scaleX, ellipse.height * invTileHeight * scaleY);
                            } else if (mapObject instanceof RectangleMapObject) {
                                Rectangle rect = ((RectangleMapObject) mapObject).getRectangle();
                                mObject = new RectangleMapObject(((objectX + (tileWidth / 2) - ((tileWidth / 2) - rect.x) * scaleX)) * invTileWidth,
                                        (pixelHeight - ((objectY + (tileHeight / 2) - ((tileHeight / 2) - rect.y) * scaleY))) * invTileHeight - rect.height * invTileHeight * scaleY,
                                        rect.width * invTileWidth * scaleX, rect.height * invTileHeight * scaleY);
                            }

                            // Every fixture gets the element's name, negated rotation under
                            // region61Name, type fixtureKey, gid -1 and visibility; readProperties
                            // runs last, so a merged property with one of these names overrides
                            // it.
                            mObject.setName(element.getAttribute(TiledMapAssetLoader.tags.region20Name, null));
                            final String rotation = element.getAttribute(TiledMapAssetLoader.tags.region39Name, null);
                            if (rotation != null) {
                                mObject.getProperties().put(TiledMapAssetLoader.tags.region61Name, -Float.parseFloat(rotation));
                            }
                            mObject.getProperties().put(TiledMapAssetLoader.tags.region60Name, TiledMapAssetLoader.tags.fixtureKey);
                            mObject.getProperties().put(TiledMapAssetLoader.tags.region43Name, -1);
                            mObject.setVisible(element.getIntAttribute(TiledMapAssetLoader.tags.visibleKey, 1) == 1);
                            if (objectProps != null) {
                                readProperties(mObject.getProperties(), objectProps);
                            }
                            layer.getObjects().add(mObject);
                        }
                    }

                } else {
                    element.setAttribute(TiledMapAssetLoader.tags.region43Name, "-1");
                    parseObject(layer, element);
                }
            }
        }
        map.getLayers().add(layer);
    }

    //Convert map tile to tile object
    private void parseTileObject(TiledMap map, MapLayer layer, XmlReader.Element element) {
        // Turns a visible objectKey element whose gid names an existing tile into an object of
        // type imagesceneKey. It prepares properties like the collision branch (original gid,
        // scale) but copies no tile properties and adds no shapes.
        if (element.getName().equals(TiledMapAssetLoader.tags.objectKey) && element.getIntAttribute(TiledMapAssetLoader.tags.visibleKey, 1) == 1) {

            final long gidTemp = Long.parseLong(element.getAttribute(TiledMapAssetLoader.tags.region43Name, "-1"));
            int gid = -1;
            if (gidTemp != -1) {
                gid = (int) (gidTemp & ~0xE0000000L);
            }

            if (gid > 0 && map.getTileSets().getTile(gid) != null) {

                XmlReader.Element objectProps = element.getChildByName(TiledMapAssetLoader.tags.region13Name);
                if (objectProps == null) {
                    objectProps = new XmlReader.Element(TiledMapAssetLoader.tags.region13Name, element);
                }

                if ("".equals(element.getAttribute(TiledMapAssetLoader.tags.region20Name, ""))) {
                    String tsName = findTileSetName(gid, map.getTileSets());
                    String param = tsName + element.getAttribute(TiledMapAssetLoader.tags.region28Name, "") + element.hashCode();
                    element.setAttribute(TiledMapAssetLoader.tags.region20Name, param);
                }

                XmlReader.Element gidElement = new XmlReader.Element(TiledMapAssetLoader.tags.region52Name, objectProps);
                gidElement.setAttribute(TiledMapAssetLoader.tags.region20Name, TiledMapAssetLoader.tags.region43Name);
                gidElement.setAttribute(TiledMapAssetLoader.tags.region21Name, String.valueOf(gidTemp));
                objectProps.addChild(gidElement);

                float scaleX = element.getFloatAttribute(TiledMapAssetLoader.tags.region63Name, 1);
                float scaleY = element.getFloatAttribute(TiledMapAssetLoader.tags.region64Name, 1);

                if (hasPropertyNamed(TiledMapAssetLoader.tags.region63Name, objectProps)) {
                    for (int ap = 0; ap < objectProps.getChildrenByName(TiledMapAssetLoader.tags.region52Name).size; ap++) {
                        XmlReader.Element property = objectProps.getChildrenByName(TiledMapAssetLoader.tags.region52Name).get(ap);
                        final String rName = property.getAttribute(TiledMapAssetLoader.tags.region20Name);
                        if (TiledMapAssetLoader.tags.region63Name.equals(rName)) {
                            objectProps.removeChild(property);
                        }
                    }
                }

                if (hasPropertyNamed(TiledMapAssetLoader.tags.region64Name, objectProps)) {
                    for (int ap = 0; ap < objectProps.getChildrenByName(TiledMapAssetLoader.tags.region52Name).size; ap++) {
                        XmlReader.Element property = objectProps.getChildrenByName(TiledMapAssetLoader.tags.region52Name).get(ap);
                        final String rName = property.getAttribute(TiledMapAssetLoader.tags.region20Name);
                        if (TiledMapAssetLoader.tags.region64Name.equals(rName)) {
                            objectProps.removeChild(property);
                        }
                    }
                }

                XmlReader.Element gidScaleXElement = new XmlReader.Element(TiledMapAssetLoader.tags.region52Name, objectProps);
                gidScaleXElement.setAttribute(TiledMapAssetLoader.tags.region20Name, TiledMapAssetLoader.tags.region63Name);
                gidScaleXElement.setAttribute(TiledMapAssetLoader.tags.region21Name, String.valueOf(scaleX));
                objectProps.addChild(gidScaleXElement);

                XmlReader.Element gidScaleYElement = new XmlReader.Element(TiledMapAssetLoader.tags.region52Name, objectProps);
                gidScaleYElement.setAttribute(TiledMapAssetLoader.tags.region20Name, TiledMapAssetLoader.tags.region64Name);
                gidScaleYElement.setAttribute(TiledMapAssetLoader.tags.region21Name, String.valueOf(scaleY));
                objectProps.addChild(gidScaleYElement);

                if (objectProps != null) {
                    XmlReader.Element objectPropsTemp = element.getChildByName(TiledMapAssetLoader.tags.region13Name);
                    if (objectPropsTemp != null) {
                        element.removeChild(element.getChildByName(TiledMapAssetLoader.tags.region13Name));
                    }
                    element.addChild(objectProps);
                }

                element.setAttribute(TiledMapAssetLoader.tags.region43Name, "-1");
                element.setAttribute(TiledMapAssetLoader.tags.region60Name, TiledMapAssetLoader.tags.imagesceneKey);
                parseObject(layer, element);
            }
        }
    }

    /**
     * Returns the name of the first tileset, in map order, holding the gid, or null when none
     * does.
     */
    private static String findTileSetName(int gid, TiledMapTileSets tiledMapTileSets) {
        for (TiledMapTileSet element : tiledMapTileSets) {
            if (element.getTile(gid) != null) {
                return element.getName();
            }
        }
        return null;
    }

    //Mirror mirrorable objects
    private static Array<MapObject> mirrorObjects(MapLoadContext context, boolean flipHorizontally, boolean flipVertically) {
        // Without flips the stored shape list itself is returned. For each flip combination the
        // mirrored list is built once per gid and cached in the context, so later placements reuse
        // it.
        if (flipHorizontally || flipVertically) {
            if (flipHorizontally && flipVertically) {
                if (context.mirroredBoth != null) {
                    return context.mirroredBoth;
                }
            } else if (flipHorizontally) {
                if (context.mirroredX != null) {
                    return context.mirroredX;
                }
            } else if (flipVertically) {
                if (context.mirroredY != null) {
                    return context.mirroredY;
                }
            }

            float tileWidth = context.tileWidth;
            float tileHeight = context.tileHeight;

            MapObject mObject = null;
            for (int mo = 0; mo < context.allObjects.size; mo++) {
                MapObject mapObject = context.allObjects.get(mo);
                if (mapObject instanceof PolygonMapObject) {
                    PolygonMapObject polygonMapObject = (PolygonMapObject) mapObject;
                    float[] polyVerts = polygonMapObject.getPolygon().getVertices();
                    float[] polyVertsMirrored = new float[polyVerts.length];
                    float polyX = polygonMapObject.getPolygon().getX();
                    float polyY = polygonMapObject.getPolygon().getY();

                    // Vertices are relative to the shape's position, so mirroring about the tile
                    // centre uses tw = tileWidth / 2 - x: tile 32, position 4, vertex 0 gives 24,
                    // that is 28 in the tile, the mirror of 4.
                    float tw = tileWidth / 2 - polyX;
                    // Vertex y was negated on load, so the vertical mirror point is negative: tile
                    // 32, position y 4, vertex 0 gives -24.
                    float th = -(tileHeight / 2 - polyY);

                    for (int vert = 0; vert < polyVerts.length / 2; vert++) {
                        polyVertsMirrored[vert * 2] = polyVerts[vert * 2];
                        polyVertsMirrored[vert * 2 + 1] = polyVerts[vert * 2 + 1];
                    }

                    for (int vert = 0; vert < polyVertsMirrored.length / 2; vert++) {
                        if (flipHorizontally) {
                            polyVertsMirrored[vert * 2] = 2 * tw - polyVertsMirrored[vert * 2];
                        }
                        if (flipVertically) {
                            polyVertsMirrored[vert * 2 + 1] = 2 * th - polyVertsMirrored[vert * 2 + 1];
                        }
                    }
                    Polygon polygon2 = new Polygon(polyVertsMirrored);
                    polygon2.setPosition(polyX, polyY);
                    mObject = new PolygonMapObject(polygon2);
                } else if (mapObject instanceof PolylineMapObject) {
                    PolylineMapObject polylineMapObject = (PolylineMapObject) mapObject;
                    float[] polyVerts = polylineMapObject.getPolyline().getVertices();
                    float[] polyVertsMirrored = new float[polyVerts.length];
                    float polyX = polylineMapObject.getPolyline().getX();
                    float polyY = polylineMapObject.getPolyline().getY();

                    float tw = tileWidth / 2 - polyX;
                    float th = -(tileHeight / 2 - polyY);
                    for (int vert = 0; vert < polyVerts.length / 2; vert++) {
                        polyVertsMirrored[vert * 2] = polyVerts[vert * 2];
                        polyVertsMirrored[vert * 2 + 1] = polyVerts[vert * 2 + 1];
                    }

                    for (int vert = 0; vert < polyVertsMirrored.length / 2; vert++) {
                        if (flipHorizontally) {
                            polyVertsMirrored[vert * 2] = 2 * tw - polyVertsMirrored[vert * 2];
                        }
                        if (flipVertically) {
                            polyVertsMirrored[vert * 2 + 1] = 2 * th - polyVertsMirrored[vert * 2 + 1];
                        }
                    }
                    Polyline polyline2 = new Polyline(polyVertsMirrored);
                    polyline2.setPosition(polyX, polyY);
                    mObject = new PolylineMapObject(polyline2);
                } else if (mapObject instanceof EllipseMapObject) {
                    EllipseMapObject ellipseMapObject = (EllipseMapObject) mapObject;
                    Ellipse ellipse = ellipseMapObject.getEllipse();
                    float ex = ellipse.x;
                    float ey = ellipse.y;
                    if (flipHorizontally) {
                        // Box shapes mirror their left edge: tile 32, width 10, x 2 gives 32 - 10
                        // - 2 = 20.
                        ex = (tileWidth - ellipse.width) - ellipse.x;
                    }
                    if (flipVertically) {
                        ey = (tileHeight - ellipse.height) - ellipse.y;
                    }
                    mObject = new EllipseMapObject(ex, ey, ellipse.width, ellipse.height);
                } else if (mapObject instanceof RectangleMapObject) {
                    RectangleMapObject rectangleMapObject = (RectangleMapObject) mapObject;
                    Rectangle rect = rectangleMapObject.getRectangle();
                    float rx = rect.x;
                    float ry = rect.y;
                    if (flipHorizontally) {
                        rx = (tileWidth - rect.width) - rect.x;
                    }
                    if (flipVertically) {
                        ry = (tileHeight - rect.height) - rect.y;
                    }
                    mObject = new RectangleMapObject(rx, ry, rect.width, rect.height);
                }

                if (mObject == null) {
                    // A shape of any other type ends the method with null.
                    return null; //unknown object
                }

                if (flipHorizontally && flipVertically) {
                    if (context.mirroredBoth == null) {
                        context.mirroredBoth = new Array<MapObject>();
                    }
                    context.mirroredBoth.add(mObject);
                    // The cached list is returned once the last shape has been added.
                    if (mo == context.allObjects.size - 1) {
                        return context.mirroredBoth;
                    }
                } else if (flipHorizontally) {
                    if (context.mirroredX == null) {
                        context.mirroredX = new Array<MapObject>();
                    }
                    context.mirroredX.add(mObject);
                    if (mo == context.allObjects.size - 1) {
                        return context.mirroredX;
                    }
                } else if (flipVertically) {
                    if (context.mirroredY == null) {
                        context.mirroredY = new Array<MapObject>();
                    }
                    context.mirroredY.add(mObject);
                    if (mo == context.allObjects.size - 1) {
                        return context.mirroredY;
                    }
                }

            }

            return null;
        } else {
            return context.allObjects;
        }
    }

    /**
     * Converts one objectKey element into a MapObject. x is scaled; y becomes pixelHeight - y, so
     * 100 on a 640 px map is 540, the upper edge in y-up. Rectangles and ellipses are then placed
     * at y - height, their lower edge.
     */
    private void parseObject(MapLayer layer, XmlReader.Element element) {
        if (element.getName().equals(TiledMapAssetLoader.tags.objectKey)) {
            final float unit_x = (this.normalized ? 1f / this.tileWidth : 1f);
            final float unit_y = (this.normalized ? 1f / this.tileHeight : 1f);
            MapObject object = null;
            float x = element.getFloatAttribute(TiledMapAssetLoader.tags.region58Name, 0) * unit_x;
            float y = (this.pixelHeight - element.getFloatAttribute(TiledMapAssetLoader.tags.region59Name, 0)) * unit_y;
            float width = element.getFloatAttribute(TiledMapAssetLoader.tags.region2Name, 0) * unit_x;
            float height = element.getFloatAttribute(TiledMapAssetLoader.tags.region3Name, 0) * unit_y;

            if (element.getChildCount() > 0) {
                XmlReader.Element child = null;
                if ((child = element.getChildByName(TiledMapAssetLoader.tags.region46Name)) != null) {
                    // Polygon and polyline points are scaled like x and y and have y negated,
                    // because they hang down from the flipped anchor point.
                    String[] points = child.getAttribute(TiledMapAssetLoader.tags.region49Name).split(" ");
                    float[] vertices = new float[points.length * 2];
                    for (int i = 0; i < points.length; i++) {
                        final String[] point = points[i].split(",");
                        vertices[i * 2] = Float.parseFloat(point[0]) * unit_x;
                        vertices[i * 2 + 1] = -Float.parseFloat(point[1]) * unit_y;
                    }
                    Polygon polygon = new Polygon(vertices);
                    polygon.setPosition(x, y);
                    object = new PolygonMapObject(polygon);
                } else if ((child = element.getChildByName(TiledMapAssetLoader.tags.region47Name)) != null) {
                    String[] points = child.getAttribute(TiledMapAssetLoader.tags.region49Name).split(" ");
                    float[] vertices = new float[points.length * 2];
                    for (int i = 0; i < points.length; i++) {
                        final String[] point = points[i].split(",");
                        vertices[i * 2] = Float.parseFloat(point[0]) * unit_x;
                        vertices[i * 2 + 1] = -Float.parseFloat(point[1]) * unit_y;
                    }
                    Polyline polyline = new Polyline(vertices);
                    polyline.setPosition(x, y);
                    object = new PolylineMapObject(polyline);
                } else if (element.getChildByName(TiledMapAssetLoader.tags.region48Name) != null) {
                    object = new EllipseMapObject(x, y - height, width, height);
                }
            }

            if (object == null) {
                // No shape child: fall back to a rectangle
                object = new RectangleMapObject(x, y - height, width, height);
            }
            // Name, negated rotation, type and gid (flip bits masked off) are stored only when
            // present; x and the lower-edge y always are. readProperties runs last, so file
            // properties with the same names override these.
            object.setName(element.getAttribute(TiledMapAssetLoader.tags.region20Name, null));
            //Rotate if exists
            final String rotation = element.getAttribute(TiledMapAssetLoader.tags.region39Name, null);
            if (rotation != null) {
                object.getProperties().put(TiledMapAssetLoader.tags.region61Name, -Float.parseFloat(rotation));
            }
            final String objectType = element.getAttribute(TiledMapAssetLoader.tags.region60Name, null);
            if (objectType != null) {
                object.getProperties().put(TiledMapAssetLoader.tags.region60Name, objectType);
            }
            //Object GID if exists
            final long objectGid = Long.parseLong(element.getAttribute(TiledMapAssetLoader.tags.region43Name, "-1"));
            if (objectGid != -1) {
                int gid = (int) (objectGid & ~0xE0000000L);
                object.getProperties().put(TiledMapAssetLoader.tags.region43Name, gid);
            }
            if (!element.getAttribute(TiledMapAssetLoader.tags.region28Name, "").equals("")) {
                object.getProperties().put(TiledMapAssetLoader.tags.region28Name, element.getAttribute(TiledMapAssetLoader.tags.region28Name, ""));
            }
            object.getProperties().put(TiledMapAssetLoader.tags.region58Name, x);
            object.getProperties().put(TiledMapAssetLoader.tags.region59Name, y - height);
            object.setVisible(element.getIntAttribute(TiledMapAssetLoader.tags.visibleKey, 1) == 1);
            final XmlReader.Element properties = element.getChildByName(TiledMapAssetLoader.tags.region13Name);
            if (properties != null) {
                readProperties(object.getProperties(), properties);
            }
            layer.getObjects().add(object);
        }
    }

    /**
     * True for a null name, so callers skip unnamed entries. Otherwise true only when props is a
     * region13Name element holding a region52Name child with that name and a value attribute; a
     * property whose value is element text does not count.
     */
    private static boolean hasPropertyNamed(final String propertyName, final XmlReader.Element props) {
        if (propertyName == null) {
            return true;
        }
        if (props.getName().equals(TiledMapAssetLoader.tags.region13Name)) {
            for (final XmlReader.Element prop : props.getChildrenByName(TiledMapAssetLoader.tags.region52Name)) {
                final String name = prop.getAttribute(TiledMapAssetLoader.tags.region20Name, null);
                final String value = prop.getAttribute(TiledMapAssetLoader.tags.region21Name, null);
                if (name != null && value != null && name.equals(propertyName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Each region52Name child is stored as a string, using the value attribute or else the element
     * text; a later entry with the same name overwrites an earlier one. Elements of any other name
     * are ignored.
     */
    private static void readProperties(final MapProperties properties, final XmlReader.Element element) {
        if (element.getName().equals(TiledMapAssetLoader.tags.region13Name)) {
            for (final XmlReader.Element property : element.getChildrenByName(TiledMapAssetLoader.tags.region52Name)) {
                final String tempRegion20Name = property.getAttribute(TiledMapAssetLoader.tags.region20Name, null);
                final String tempRegion21Name = property.getAttribute(TiledMapAssetLoader.tags.region21Name, null);
                properties.put(tempRegion20Name, tempRegion21Name == null ? property.getText() : tempRegion21Name);
            }
        }
    }

    /**
     * Resolve path string based on file
     * @param file local file
     * @param path path to resolve
     * @return resolved file handle
     */
    private static FileHandle resolveRelative(final FileHandle file, final String path) {
        // Splits on both slash kinds and starts from the file's folder; ".." climbs one level.
        // maps/level1.tmx with "../gfx/tiles.atlas" gives gfx/tiles.atlas, and a leading slash is
        // ignored because empty tokens are skipped.
        final StringTokenizer tokenizer = new StringTokenizer(path, "\\/");
        FileHandle handle = file.parent();
        while (tokenizer.hasMoreElements()) {
            final String token = tokenizer.nextToken();
            if (token.equals("..")) {
                handle = handle.parent();
            } else {
                handle = handle.child(token);
            }
        }
        return handle;
    }
}
