/*
 * Simulates and draws a 2D body of water on a Box2D body, which the constructor makes kinematic.
 * The constructor levels the top and bottom edges of the body's surface fixture, spreads a row of
 * WaterColumn objects across the top edge and sizes a mesh for the outline. Contacts reported
 * through addContact or addContactSimple start pooled splashes and register lighter polygon
 * fixtures. update then spreads splash impulses over the columns, steps and smooths them, applies
 * buoyancy, drag and lift to the registered fixtures and moves the body toward its target offset.
 * Each update marks the mesh dirty, so a frame runs update, then updateMesh, then renderMesh with
 * a program from createWaterShader.
 */
package net.brateto.water.surface;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.Mesh.VertexDataType;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes.Usage;
import com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasRegion;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef.BodyType;
import com.badlogic.gdx.physics.box2d.ChainShape;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.Shape;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.utils.Array;
import net.brateto.f.floats.FloatMath;
import net.brateto.engine.physics.fixtures.FixtureUtils;

public final class WaterSurface
{
    Vector2 anchorPoint;
    Vector2 anchorOffset;
    /**
     * Splashes still spreading across the columns. Expired ones move to splashPool and are reused
     * before any new Splash is allocated.
     */
    Array<Splash> activeSplashes;
    Array<Splash> splashPool;
    public int maxSplashes;
    public float blurScale;
    /**
     * pendingMove is the offset still to travel from lastBodyY, the body's y when the current move
     * began, and movedDistance is how far it has gone since then. update() treats the move as
     * finished once movedDistance reaches pendingMove in magnitude.
     */
    private float pendingMove;
    private float lastBodyY;
    private float movedDistance;
    boolean isMoving;
    public boolean isLocked;
    public float quadOffsetY;
    /**
     * Lazily built table of kernel weights indexed by column distance 0..kernelRadius. It is null
     * until first use and cleared by reset().
     */
    float[] kernelCache;
    private World world;
    private float gravityMagnitude;
    private Body body;
    private Fixture surfaceFixture;
    private Array<Vector2> surfacePoints;
    /**
     * Fixtures registered by the contact methods as light polygons. update() applies buoyancy,
     * drag and lift to each of them.
     */
    private Array<Fixture> bodyFixtures;
    public AtlasRegion textureRegion;
    private Array<Vector2> originalSurfacePoints;
    /**
     * Horizontal distance between neighbouring columns, chosen by the constructor's spacing loops
     * and recomputed after the vertexSkip rounding.
     */
    private float columnWidth;
    private int kernelRadius;
    private int meshPointCount;
    public Array<Vector2> meshPoints;
    /**
     * Vertices in the mesh: one per column plus the fan centre, the bottom-right point and the
     * bottom-left point.
     */
    private int vertexCount;
    private float[] vertexData;
    private float[] colorData;
    private Mesh mesh;
    /**
     * Upper bound on column spacing. The constructor adds columns until the spacing is at most
     * this value.
     */
    public static float maxSegmentSpacing = 0.2f;
    public static float floatDensityRatio = 0.9f;
    /**
     * Scratch vectors reused by update() to avoid allocation. Being static they are shared by
     * every instance, so no value in them lasts beyond the call that set it.
     */
    static Vector2 scratchNormal = new Vector2();
    static Vector2 scratchRelVelocity = new Vector2();
    static Vector2 scratchDragDir = new Vector2();
    static Vector2 scratchPerp = new Vector2();
    static Vector2 scratchForce = new Vector2();
    static Vector2 scratchEdgeStart = new Vector2();
    static Vector2 scratchEdgeEnd = new Vector2();
    /**
     * Height of the levelled bottom edge before lowerFactor is applied. moveToOffset uses it to
     * keep the body from sinking too far.
     */
    private float surfaceLevel;
    float depthOffset;
    private float fluidDensity;
    public float waterDrag;
    public float liftCoefficient;
    public float spinForce;
    public float maxDragForce;
    public float maxLiftForce;
    public float buoyancyFactor;
    public float maxForceFactor;
    public float glowColorBits;
    public float surfaceColorBits;
    public float crestColorBits;
    public float bodyColorBits;
    public float interiorColorBits;
    public float surfaceAlpha;
    public float depthAlphaBase;
    public float depthAlphaFalloff;
    public float depthScale;
    /**
     * Kept at zero or below by the constructor. When there is no chain fixture, splashes at points
     * lower than this distance under the surface are ignored.
     */
    public float submergeThreshold;
    public float waveAmplitude;
    private float waveFrequency;
    private float maxSplashSpeed;
    private float minSplashSpeed;
    public float lowerFactor;
    int segmentCount;
    /**
     * Columns skipped between neighbouring surface points of meshPoints, so meshPoints samples
     * every (vertexSkip + 1)-th column.
     */
    public int vertexSkip;
    public Array<WaterColumn> waterColumns;
    private Vector2 topLeftPoint;
    private Vector2 topRightPoint;
    private Vector2 bottomLeftPoint;
    private Vector2 bottomRightPoint;
    private float maxColumnStep;
    private Vector2 startPosition;
    /**
     * Current vertical displacement of the body from startPosition. It is refreshed while moving
     * and added to the surface heights.
     */
    private float bodyOffsetY;
    private float targetOffsetY;
    private float verticalSpeed;
    public int spareCount;
    public int layer;
    private float driveSpeed;
    private float driveRange;
    /**
     * Sign applied to driveRange when choosing the next drive target. It flips on every arrival
     * while driving.
     */
    private float driveDirection;
    private boolean driving;
    /**
     * True once the body has a ChainShape fixture. The contact methods then splash only for
     * contacts on that chain.
     */
    private boolean hasChainFixture;
    private Vector2 gravity;
    private Vector2 gravityCopy;
    /**
     * Set by update() so that updateMesh() rebuilds vertexData. updateMesh clears it.
     */
    boolean meshDirty;
    
    /**
     * Limits how far a column may stand above or below the average of its neighbours. Factors
     * below 1 count as 1, so the step never exceeds columnWidth; with columnWidth 0.2 and factor 4
     * it is 0.05.
     */
    public final void setMaxColumnStep(final float smoothFactor) {
        final float max = Math.max(1.0f, smoothFactor);
        this.maxColumnStep = this.columnWidth / max;
    }
    
    /**
     * Enables oscillation between two offsets at the given speed and returns whether driving is
     * now on.
     */
    public final boolean setDrive(final float driveSpeed, final float driveRange) {
        boolean driving = true;
        // Zero speed or range turns driving off without stopping a move already under way. On
        // arrival, update() then stops the body.
        if (driveSpeed == 0.0f || driveRange == 0.0f) {
            driving = false;
            this.driving = false;
            this.driveSpeed = 0.0f;
            this.driveRange = 0.0f;
        }
        else {
            this.driving = true;
            this.driveSpeed = driveSpeed;
            this.driveRange = driveRange;
            // The first target is half the amplitude in the current direction. Later swings in update()
            // cover the full amplitude.
            this.moveToOffset(driveSpeed, this.driveDirection * this.driveRange / 2.0f);
        }
        return driving;
    }
    
    /**
     * Refills vertexData from meshPoints and the columns when update() has run since the last
     * call, then uploads it. The layout is fan centre, bottom-right, every column from right to
     * left, then bottom-left, with four floats per vertex.
     */
    public final void updateMesh(final float wavePhase) {
        if (this.meshDirty) {
            // Vertex 0 is the middle of the bottom edge, the centre of the triangle fan drawn by
            // renderMesh.
            this.vertexData[0] = (this.meshPoints.get(0).x + this.meshPoints.get(1).x) / 2.0f;
            this.vertexData[1] = this.meshPoints.get(0).y;
            this.vertexData[2] = this.surfaceColorBits;
            this.vertexData[3] = this.surfaceAlpha;
            this.vertexData[4] = this.meshPoints.get(1).x;
            this.vertexData[5] = this.meshPoints.get(1).y;
            this.vertexData[6] = this.surfaceColorBits;
            this.vertexData[7] = this.surfaceAlpha;
            int index = 8;
            // Runs segmentCount + 1 times, once per column, reading the columns from last to first
            // so the outline stays counter-clockwise.
            for (int i = 0; i <= this.segmentCount; ++i) {
                final Vector2 position = this.waterColumns.get(this.segmentCount - i).position;
                this.vertexData[index++] = position.x;
                // The second vertex pair onward is the surface from right to left, offset by the
                // body's travel and a sine ripple. wavePhase is the ripple's phase, and i steps
                // it along the surface.
                this.vertexData[index++] = this.bodyOffsetY + position.y + this.waveAmplitude * MathUtils.sin(1.8849556f * i * this.waveFrequency + wavePhase);
                this.vertexData[index++] = this.crestColorBits;
                // depth is the column's rise above rest in units of depthScale. A column 0.05
                // above rest with depthScale 0.25 gives 0.2, so s = 0.6 - 0.2 * 0.01 = 0.598,
                // clamped to 0..1; a column exactly at rest takes depthAlphaBase.
                final float depth = (position.y - this.topLeftPoint.y) / this.depthScale;
                if (depth != 0.0f) {
                    this.vertexData[index++] = FloatMath.clamp(this.depthAlphaBase - depth * this.depthAlphaFalloff, 0.0f, 1.0f);
                }
                else {
                    this.vertexData[index++] = this.depthAlphaBase;
                }
            }
            // The last vertex closes the fan at the bottom-left corner, so index ends at
            // vertexCount * 4.
            this.vertexData[index++] = this.meshPoints.get(0).x;
            this.vertexData[index++] = this.meshPoints.get(0).y;
            this.vertexData[index++] = this.surfaceColorBits;
            this.vertexData[index++] = this.surfaceAlpha;
            // colorData mirrors each vertex's position shifted up by quadOffsetY. It uses
            // bodyColorBits on the first two vertices and the last one, interiorColorBits on the
            // column vertices, and a fixed scalar of 0.96.
            final int quadCount = this.vertexData.length / 4;
            for (int j = 0; j < quadCount; ++j) {
                this.colorData[j * 4] = this.vertexData[j * 4];
                this.colorData[j * 4 + 1] = this.vertexData[j * 4 + 1] + this.quadOffsetY;
                this.colorData[j * 4 + 2] = ((j != 0 && j != 1 && j != quadCount - 1) ? this.interiorColorBits : this.bodyColorBits);
                this.colorData[j * 4 + 3] = 0.96f;
            }
        }
        // Uploads on every call, even when nothing was rebuilt.
        this.mesh.setVertices(this.vertexData, 0, this.vertexData.length);
        this.meshDirty = false;
    }
    
    public final void renderMesh(final ShaderProgram shaderProgram) {
        // Each vertex is four floats: x, y, packed colour and the scalar s that the shader
        // multiplies into the colour. The triangle fan covers the whole outline.
        this.mesh.render(shaderProgram, GL20.GL_TRIANGLE_FAN, 0, this.vertexCount);
        // The line strip starts at vertex 2 and covers exactly the waterColumns.size
        // surface vertices, drawing the surface line.
        this.mesh.render(shaderProgram, GL20.GL_LINE_STRIP, 2, this.vertexCount - 3);
    }
    /**
     * Builds the water program. The vertex shader scales quad_colors by s and passes the position
     * on, and the fragment shader outputs transparent black for any fragment whose y is below the
     * bottomPosition uniform.
     */
    public static final ShaderProgram createWaterShader() {
        final String shaderVertex = "attribute vec4 vertex_positions;\nattribute vec4 quad_colors;\nattribute float s;\nuniform mat4 u_projTrans;\nuniform float bottomPosition;\nvarying float bottom;\nvarying vec4 v_color;\nvarying vec3 v_position;\nvoid main()\n{\n   v_position = vertex_positions.xyz;\n bottom = bottomPosition;\n   v_color = s * quad_colors;\n   gl_Position =  u_projTrans * vertex_positions;\n}\n";
        final String shaderFragment = "#ifdef GL_ES\nprecision lowp float;\n#define MED mediump\n#else\n#define MED \n#endif\nvarying vec4 v_color;\nvarying vec3 v_position;\nvarying float bottom;\nvoid main()\n{\n if (v_position[1] >= bottom) \n   gl_FragColor = (v_color);\n  else gl_FragColor = vec4(0,0,0,0);\n}";
        // With pedantic off, libGDX does not throw when the caller sets uniforms or attributes
        // that the linker dropped.
        ShaderProgram.pedantic = false;
        final ShaderProgram shaderProgram = new ShaderProgram(shaderVertex, shaderFragment);
        // A failed compile is only logged and the program is returned anyway, so callers can check
        // isCompiled() themselves.
        if (!shaderProgram.isCompiled()) {
            Gdx.app.log("ERROR", shaderProgram.getLog());
            System.out.println("ERROR " + shaderProgram.getLog());
        }
        return shaderProgram;
    }
    
    /**
     * Fills meshPoints with the water outline in world space. It serves as the buoyancy polygon in
     * update() and supplies the corners read by updateMesh().
     */
    private Array<Vector2> rebuildMeshPoints() {
        // meshPoints is grown or trimmed so that it holds at least meshPointCount vectors before
        // they are overwritten below.
        if (this.meshPoints.size < this.meshPointCount) {
            for (int i = 0; i < this.meshPointCount; ++i) {
                this.meshPoints.add(new Vector2());
            }
        }
        else if (this.meshPoints.size > this.meshPointCount) {
            this.meshPoints.removeRange(this.meshPointCount, this.meshPoints.size - 1);
        }
        // The outline runs bottom-left, bottom-right, then the surface from right to left, which
        // gives a counter-clockwise polygon for the intersection and the drag normals in update().
        this.meshPoints.get(0).set(this.bottomLeftPoint);
        this.meshPoints.get(1).set(this.bottomRightPoint);
        // Surface points are taken every (vertexSkip + 1) columns from the right end; with 21
        // columns and vertexSkip 1 that is columns 20, 18, ... 0, eleven points. Each point
        // includes bodyOffsetY so the outline follows the moving body.
        for (int i = 0; i < this.meshPointCount - 2; ++i) {
            final WaterColumn waterColumn = this.waterColumns.get(this.waterColumns.size - 1 - (this.vertexSkip + 1) * i);
            this.meshPoints.get(i + 2).set(waterColumn.position.x, waterColumn.position.y + this.bodyOffsetY);
        }
        return this.meshPoints;
    }
    
    // Picks the two lowest outline points and levels them to their average height.
    private void computeBottomPoints(final Array<Vector2> array) {
        float lowestY = Float.MAX_VALUE;
        int lowestIndex = 0;
        int secondIndex = 0;
        for (int i = 0; i < array.size; ++i) {
            final Vector2 point = array.get(i);
            // The strict comparison keeps the first of several equally low points.
            if (point.y < lowestY) {
                lowestIndex = i;
                lowestY = point.y;
            }
        }
        this.bottomLeftPoint.set(array.get(lowestIndex));
        float secondY = Float.MAX_VALUE;
        for (int j = 0; j < array.size; ++j) {
            final Vector2 point = array.get(j);
            // The second search skips only the index already chosen, so two vertices at the same
            // height can both be picked.
            if (point.y < secondY && j != lowestIndex) {
                secondIndex = j;
                secondY = point.y;
            }
        }
        this.bottomRightPoint.set(array.get(secondIndex));
        // Orders the pair by x so that the left point is the one on the left.
        if (this.bottomRightPoint.x < this.bottomLeftPoint.x) {
            final Vector2 copy = new Vector2();
            copy.set(this.bottomLeftPoint);
            this.bottomLeftPoint.set(this.bottomRightPoint);
            this.bottomRightPoint.set(copy);
        }
        final float levelY = (this.bottomLeftPoint.y + this.bottomRightPoint.y) / 2.0f;
        this.bottomLeftPoint.y = levelY;
        this.bottomRightPoint.y = levelY;
        // This records the levelled height before the constructor applies lowerFactor.
        this.surfaceLevel = levelY;
    }
    
    // Picks the two highest outline points and levels them, lowered by the depth offset.
    private void computeTopPoints(final Array<Vector2> array) {
        float highestY = -Float.MAX_VALUE;
        int highestIndex = 0;
        int secondIndex = 0;
        for (int i = 0; i < array.size; ++i) {
            final Vector2 point = array.get(i);
            if (point.y > highestY) {
                highestIndex = i;
                highestY = point.y;
            }
        }
        this.topLeftPoint.set(array.get(highestIndex));
        float secondY = -Float.MAX_VALUE;
        for (int j = 0; j < array.size; ++j) {
            final Vector2 point = array.get(j);
            if (point.y > secondY && j != highestIndex) {
                secondIndex = j;
                secondY = point.y;
            }
        }
        this.topRightPoint.set(array.get(secondIndex));
        if (this.topRightPoint.x < this.topLeftPoint.x) {
            final Vector2 copy = new Vector2();
            copy.set(this.topLeftPoint);
            this.topLeftPoint.set(this.topRightPoint);
            this.topRightPoint.set(copy);
        }
        // Two top points at 2.0 and 1.9 with depthOffset 0.06 give both a rest height of 1.89.
        final float levelY = (this.topLeftPoint.y + this.topRightPoint.y) / 2.0f - this.depthOffset;
        this.topLeftPoint.y = levelY;
        this.topRightPoint.y = levelY;
    }
    
    // Damped cosine falloff for a column at the given distance, computed lazily and cached.
    private float getKernelWeight(final int index) {
        // The cache is sized on first use from the current kernelRadius and stays until reset()
        // clears it, so a later blurScale change takes effect only after reset().
        if (this.kernelCache == null) {
            this.kernelCache = new float[this.kernelRadius + 1];
            for (int i = 0; i <= this.kernelRadius; ++i) {
                this.kernelCache[i] = 0.0f;
            }
        }
        float weight = this.kernelCache[index];
        // Zero marks an empty slot, so a weight that truly computes to zero is recomputed on every
        // call.
        if (weight == 0.0f) {
            final float distance = this.columnWidth * index;
            // With columnWidth 0.2 and blurScale 1, index 2 gives distance 0.4, and exp(-0.08),
            // about 0.923, times cos(0.6), about 0.825, gives a weight near 0.762.
            weight = (float)(Math.exp(-0.5f * distance * distance) * Math.cos(distance * 1.5f / this.blurScale));
            this.kernelCache[index] = weight;
        }
        return weight;
    }
    
    /**
     * Advances the water by delta seconds in four stages: splash propagation, column integration,
     * forces on registered fixtures and body movement. Only columns whose position lies inside the
     * rectangle minX..maxX by minY..maxY take part in the first two stages.
     */
    public final void update(final float delta, final float minX, final float minY, final float maxX, final float maxY) {
        if (this.waterColumns != null) {
            for (int i = 0; i < this.activeSplashes.size; ++i) {
                final Splash splash = this.activeSplashes.get(i);
                splash.elapsed += delta;
                // An expired splash is reset and returned to the pool for reuse by the splash
                // methods.
                if (splash.elapsed >= splash.duration) {
                    splash.elapsed = 0.0f;
                    splash.step = -1;
                    // Decrementing i after removal keeps the loop from skipping the splash shifted
                    // into this slot.
                    this.activeSplashes.removeIndex(i--);
                    this.splashPool.add(splash);
                }
                else {
                    final float remaining = splash.duration - splash.elapsed;
                    // step counts the columns the ripple front has travelled. Speed 6 after 0.1 s
                    // over columnWidth 0.2 gives 3.
                    final int step = (int)(splash.speed * splash.elapsed / this.columnWidth);
                    // Impulses are added only when the front enters a new column, not on every
                    // frame. Starting step at -1 makes step 0 fire at once.
                    if (step != splash.step) {
                        splash.step = step;
                        // The impulse fades with the remaining time. Strength 2, duration 1.5,
                        // remaining 1.4, kernelRadius 15 and speed 6 give 1.4 * 2 / 1.5 / 15 * 2.5
                        // / 6 * 8, about 0.415.
                        final float impulse = remaining * splash.strength / splash.duration / this.kernelRadius * 2.5f / splash.speed * 8.0f;
                        int leftIndex;
                        int rightIndex;
                        // Two fronts move left and right from the centre. A front that has run
                        // more than half a kernel past either end is folded back; with
                        // kernelRadius 15, centre 2 and step 10, the left index -8 becomes 8 - 15
                        // = -7.
                        if ((leftIndex = splash.center - step) < -this.kernelRadius / 2) {
                            leftIndex = -leftIndex - this.kernelRadius;
                        }
                        else if (leftIndex > this.waterColumns.size + this.kernelRadius / 2) {
                            leftIndex = this.waterColumns.size - (leftIndex - this.waterColumns.size) + this.kernelRadius;
                        }
                        if ((rightIndex = step + splash.center) < -this.kernelRadius / 2) {
                            rightIndex = -rightIndex - this.kernelRadius;
                        }
                        else if (rightIndex > this.waterColumns.size + this.kernelRadius / 2) {
                            rightIndex = this.waterColumns.size - (rightIndex - this.waterColumns.size) + this.kernelRadius;
                        }
                        // Each front spreads its impulse over 2 * kernelRadius + 1 columns,
                        // weighted by distance. Out-of-range columns are skipped, and velocities
                        // are clamped to plus or minus maxSplashSpeed.
                        for (int j = -this.kernelRadius; j <= this.kernelRadius; ++j) {
                            final int leftColumn = j + leftIndex;
                            if (leftColumn >= 0 && leftColumn < this.waterColumns.size) {
                                final WaterColumn waterColumn = this.waterColumns.get(leftColumn);
                                if (!(waterColumn.position.x < minX) && !(waterColumn.position.x > maxX) && !(waterColumn.position.y < minY) && !(waterColumn.position.y > maxY)) {
                                    waterColumn.velocity += this.getKernelWeight(Math.abs(j)) * impulse;
                                    waterColumn.velocity = FloatMath.clamp(waterColumn.velocity, -this.maxSplashSpeed, this.maxSplashSpeed);
                                }
                            }
                            final int rightColumn = j + rightIndex;
                            if (rightColumn >= 0 && rightColumn < this.waterColumns.size) {
                                final WaterColumn otherColumn = this.waterColumns.get(rightColumn);
                                if (!(otherColumn.position.x < minX) && !(otherColumn.position.x > maxX) && !(otherColumn.position.y < minY) && !(otherColumn.position.y > maxY)) {
                                    // At step 0 both fronts sit on the same column, so the right
                                    // front adds no impulse to avoid doubling it there. It still
                                    // clamps the velocity.
                                    if (rightIndex != leftIndex) {
                                        otherColumn.velocity += this.getKernelWeight(Math.abs(j)) * impulse;
                                    }
                                    if (otherColumn.velocity > this.maxSplashSpeed) {
                                        otherColumn.velocity = this.maxSplashSpeed;
                                    }
                                    else if (otherColumn.velocity < -this.maxSplashSpeed) {
                                        otherColumn.velocity = -this.maxSplashSpeed;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        if (this.waterColumns != null) {
            for (int k = 0; k < this.waterColumns.size; ++k) {
                final WaterColumn waterColumn = this.waterColumns.get(k);
                if (!(waterColumn.position.x < minX) && !(waterColumn.position.x > maxX) && !(waterColumn.position.y < minY) && !(waterColumn.position.y > maxY)) {
                    // Columns are stepped in index order, so when column k is smoothed below, k -
                    // 1 has already been stepped this frame and k + 1 has not.
                    waterColumn.update(delta);
                    // The first and last columns have only one neighbour and are not smoothed.
                    if (k > 0 && k < this.waterColumns.size - 1) {
                        final float neighbourAverage = (this.waterColumns.get(k - 1).position.y + this.waterColumns.get(k + 1).position.y) / 2.0f;
                        final float difference = waterColumn.position.y - neighbourAverage;
                        // Neighbours at 1.0 and 1.2 average 1.1. With maxColumnStep 0.05, a column
                        // at 1.2 is pulled down to 1.15.
                        if (difference > this.maxColumnStep) {
                            waterColumn.position.y = neighbourAverage + this.maxColumnStep;
                        }
                        else if (difference < -this.maxColumnStep) {
                            waterColumn.position.y = neighbourAverage - this.maxColumnStep;
                        }
                    }
                }
            }
        }
        // Forces are applied only when fixtures are registered, and the water polygon is rebuilt
        // once for all of them.
        if (this.bodyFixtures.size > 0) {
            final Array<Vector2> waterPolygon = this.rebuildMeshPoints();
            for (final Fixture fixture : this.bodyFixtures) {
                // Sleeping or inactive bodies are skipped, so no force is applied to them and they
                // are not woken.
                if (!fixture.getBody().isAwake() || !fixture.getBody().isActive()) {
                    continue;
                }
                // The submerged part is the intersection of the water outline with the fixture's
                // world polygon. An empty result means the fixture is out of the water.
                final Array<Vector2> submerged = PolygonUtils.intersect(waterPolygon, getWorldVertices(fixture));
                if (submerged.size == 0) {
                    continue;
                }
                for (final Vector2 point : submerged) {
                    point.set(this.body.getLocalPoint(point));
                }
                // The area is computed from points in the water body's frame. The vector it fills
                // is then read as a local point and mapped back to world space below to serve as
                // the buoyancy application point.
                final float area = PolygonUtils.computeArea(submerged, scratchNormal);
                for (final Vector2 point : submerged) {
                    point.set(this.body.getWorldPoint(point));
                }
                final Vector2 worldPoint = this.body.getWorldPoint(scratchNormal);
                final Body body = fixture.getBody();
                final Body waterBody = this.surfaceFixture.getBody();
                this.gravityCopy.set(this.gravity);
                final float mass = body.getMass();
                // forceLimit, mass * buoyancyFactor * |g|, caps each drag and lift force when
                // buoyancyFactor is non-zero.
                final float forceLimit = mass * this.buoyancyFactor * this.gravityMagnitude;
                // Buoyancy is density times submerged area, capped at mass * buoyancyFactor. With
                // gravity (0, -10), density 1, area 0.5, mass 2 and factor 4, the value is 0.5 and
                // the force (0, 5) pushes against gravity.
                float displaced = this.fluidDensity * area;
                if (this.buoyancyFactor != 0.0f) {
                    displaced = Math.min(displaced, mass * this.buoyancyFactor);
                }
                WaterSurface.scratchForce.set(-this.gravity.x * displaced, displaced * -this.gravity.y);
                body.applyForce(WaterSurface.scratchForce, worldPoint, true);
                if (this.spinForce != 0.0f) {
                    // rotate90(1) turns the copy counter-clockwise, so gravity (0, -10) gives a
                    // push along (1, 0) scaled by spinForce. Gravity itself stays intact for the
                    // next fixture because the copy is reset from it each time.
                    body.applyForce(this.gravityCopy.rotate90(1).nor().scl(this.spinForce), worldPoint, true);
                }
                final int size = submerged.size;
                for (int l = 0; l < size; ++l) {
                    final Vector2 edgeStart = submerged.get(l);
                    final Vector2 edgeEnd = submerged.get((l + 1) % size);
                    WaterSurface.scratchEdgeStart.set(edgeStart);
                    WaterSurface.scratchEdgeEnd.set(edgeEnd);
                    final Vector2 midpoint = WaterSurface.scratchEdgeStart.add(edgeEnd).scl(0.5f);
                    // Relative velocity of the object against the water body at the edge midpoint.
                    // Its squared length feeds the pressure before it is normalised.
                    WaterSurface.scratchRelVelocity.set(body.getLinearVelocityFromWorldPoint(midpoint).sub(waterBody.getLinearVelocityFromWorldPoint(midpoint)));
                    final float speedSquared = WaterSurface.scratchRelVelocity.len2();
                    // A zero relative velocity stays zero after nor(), which makes dot zero and
                    // both forces zero for that edge.
                    WaterSurface.scratchRelVelocity.nor();
                    final Vector2 edge = WaterSurface.scratchEdgeEnd.sub(edgeStart);
                    final float edgeLength = edge.len();
                    edge.nor();
                    // This is the right-hand normal of the edge direction.
                    scratchNormal.set(edge.y, -edge.x);
                    final float dot = scratchNormal.dot(WaterSurface.scratchRelVelocity);
                    // Only edges whose normal has a non-negative component along the relative
                    // motion receive drag and lift.
                    if (dot >= 0.0f) {
                        // pressure is speed squared times edge length times density. Speed 2 on a
                        // 0.5 edge at density 1 gives 2, and for an edge facing the motion head-on
                        // the drag is 0.25 * 1 * 2 = 0.5, capped at maxDragForce.
                        final float pressure = speedSquared * (edgeLength * this.fluidDensity);
                        final float dragMagnitude = Math.min(this.waterDrag * dot * pressure, this.maxDragForce);
                        final Vector2 dragForce = WaterSurface.scratchDragDir.set(WaterSurface.scratchRelVelocity).scl(-dragMagnitude);
                        if (this.buoyancyFactor != 0.0f) {
                            // A longer force is scaled down to forceLimit. A zero-length force
                            // gives an infinite or NaN ratio and is left unscaled.
                            final float dragScale = forceLimit / dragForce.len();
                            if (dragScale < 1.0f) {
                                dragForce.scl(dragScale);
                            }
                        }
                        body.applyForce(dragForce, midpoint, true);
                        // Lift grows with edge · v, the motion along the edge, and acts
                        // perpendicular to the relative velocity. It is capped at maxLiftForce.
                        final float liftMagnitude = Math.min(edge.dot(WaterSurface.scratchRelVelocity) * dot * this.liftCoefficient * pressure, this.maxLiftForce);
                        WaterSurface.scratchPerp.set(-WaterSurface.scratchRelVelocity.y, WaterSurface.scratchRelVelocity.x);
                        final Vector2 liftForce = WaterSurface.scratchPerp.scl(liftMagnitude);
                        if (this.buoyancyFactor != 0.0f) {
                            final float liftScale = forceLimit / liftForce.len();
                            if (liftScale < 1.0f) {
                                liftForce.scl(liftScale);
                            }
                        }
                        body.applyForce(liftForce, midpoint, true);
                    }
                }
            }
        }
        // While moving, the body's travel since lastBodyY is compared with the move still pending.
        if (this.isMoving) {
            this.bodyOffsetY = this.body.getPosition().y - this.startPosition.y;
            this.movedDistance = this.body.getPosition().y - this.lastBodyY;
            // The body moves by velocity, so it may pass the target within a step. The transform
            // below puts it exactly at lastBodyY + pendingMove before the next target is chosen.
            if (Math.abs(this.pendingMove) <= Math.abs(this.movedDistance)) {
                this.body.setTransform(this.body.getPosition().x, this.lastBodyY + this.pendingMove, this.body.getAngle());
                if (this.driving) {
                    // Drive flips the target on every arrival. With range 1 and direction -1 the
                    // first target is -0.5, then 0.5 - and so on, swinging by range / 2 around the
                    // start.
                    this.moveToOffset(this.driveSpeed, this.targetOffsetY - this.driveDirection * this.driveRange);
                    this.driveDirection = -this.driveDirection;
                }
                else {
                    // Without driving, a zero speed stops the body and clears isMoving.
                    this.moveToOffset(0.0f, 0.0f);
                }
            }
        }
        // Marks the mesh for a rebuild on the next updateMesh call.
        this.meshDirty = true;
    }
    
    /**
     * Contact entry point with contact points. The first fixture is tested for the water's chain
     * shape and the second is the fixture acted on. Chain contacts start a splash and return,
     * other contacts register the second fixture for buoyancy, and without a chain fixture a
     * contact does both.
     */
    public final void addContact(final Fixture fixture, final Fixture fixture2, final Vector2[] points, final boolean large) {
        if (this.hasChainFixture) {
            if (fixture.getShape() instanceof ChainShape) {
                this.addSplashAtPoints(fixture2, points, large);
                return;
            }
        }
        else {
            this.addSplashAtPoints(fixture2, points, large);
        }
        // Fixtures at least twice as dense as the water are not floated. Their body gets waterDrag
        // as linear damping if it has none.
        if (fixture2.getDensity() >= 2.0f * this.fluidDensity) {
            if (fixture2.getBody().getLinearDamping() == 0.0f) {
                fixture2.getBody().setLinearDamping(this.waterDrag);
            }
        }
        else {
            // Lighter fixtures are registered only if they are polygons with three or more
            // vertices. Array keeps duplicates, so a fixture reported twice is listed twice.
            final Shape shape = fixture2.getShape();
            if (shape instanceof PolygonShape && ((PolygonShape)shape).getVertexCount() > 2) {
                this.bodyFixtures.add(fixture2);
            }
        }
    }
    
    /**
     * Same routing as addContact, but the splash is placed from the body's velocity and its
     * overlap with the columns instead of from a contact point.
     */
    public final void addContactSimple(final Fixture fixture, final Fixture fixture2, final boolean large) {
        if (this.hasChainFixture) {
            if (fixture.getShape() instanceof ChainShape) {
                this.addSplashFromVelocity(fixture2, large);
                return;
            }
        }
        else {
            this.addSplashFromVelocity(fixture2, large);
        }
        if (fixture2.getDensity() >= 2.0f * this.fluidDensity) {
            if (fixture2.getBody().getLinearDamping() == 0.0f) {
                fixture2.getBody().setLinearDamping(this.waterDrag);
            }
        }
        else {
            final Shape shape = fixture2.getShape();
            if (shape instanceof PolygonShape && ((PolygonShape)shape).getVertexCount() > 2) {
                this.bodyFixtures.add(fixture2);
            }
        }
    }
    
    /**
     * Starts or replaces a splash at the first contact point, or at the body's centre of mass when
     * there is none. Its strength comes from the vertical velocity there.
     */
    private void addSplashAtPoints(final Fixture fixture, final Vector2[] points, final boolean large) {
        Vector2 contactPoint;
        if (points.length > 0) {
            contactPoint = points[0];
        }
        else {
            contactPoint = fixture.getBody().getWorldCenter();
        }
        // Without a chain fixture, points more than -submergeThreshold below the moving surface
        // make no splash.
        if (!this.hasChainFixture && contactPoint.y < this.bodyOffsetY + this.topLeftPoint.y + this.submergeThreshold) {
            return;
        }
        final Vector2 linearVelocityFromWorldPoint = fixture.getBody().getLinearVelocityFromWorldPoint(contactPoint);
        // Strength is the vertical speed clamped to plus or minus maxSplashSpeed, keeping its
        // sign.
        float speed = linearVelocityFromWorldPoint.y;
        if (Math.abs(linearVelocityFromWorldPoint.y) > this.maxSplashSpeed) {
            speed = ((linearVelocityFromWorldPoint.y > 0.0f) ? this.maxSplashSpeed : (-this.maxSplashSpeed));
        }
        // The minimum test uses the unclamped speed. With the default maxSplashSpeed of 2,
        // anything slower than 0.2 makes no splash.
        if (Math.abs(linearVelocityFromWorldPoint.y) < this.minSplashSpeed) {
            return;
        }
        Splash splash = null;
        // At capacity, the splash with the least remaining strength, |strength| times the fraction
        // of time left, is chosen for replacement. Strength 2 at 1.2 of 1.5 s scores 0.4, so a new
        // speed of 0.3 is dropped while 0.5 replaces it.
        if (this.activeSplashes.size >= this.maxSplashes) {
            float weakest = Float.MAX_VALUE;
            for (final Splash candidate : this.activeSplashes) {
                final float remainingStrength = Math.abs(candidate.strength) * (candidate.duration - candidate.elapsed) / candidate.duration;
                if (weakest > remainingStrength) {
                    weakest = remainingStrength;
                    splash = candidate;
                }
            }
            if (Math.abs(speed) < Math.abs(weakest)) {
                return;
            }
        }
        // This is the column under the point, truncated and clamped to the column range. With
        // topLeft x 0 and columnWidth 0.2, x 1.05 gives column 5 and x -0.1 gives 0.
        final int columnIndex = (int)FloatMath.clamp((int)((contactPoint.x - this.topLeftPoint.x) / this.columnWidth), 0.0f, this.waterColumns.size - 1);
        if (splash == null) {
            // Pooled splashes are taken from the end of the pool. A new one is allocated only when
            // the pool is empty.
            if (this.splashPool.size == 0) {
                splash = new Splash();
            }
            else {
                splash = this.splashPool.get(this.splashPool.size - 1);
                this.splashPool.removeIndex(this.splashPool.size - 1);
            }
            this.activeSplashes.add(splash);
        }
        splash.strength = speed;
        splash.center = columnIndex;
        splash.elapsed = 0.0f;
        // Ripple speed is 9 for large splashes and 6 otherwise, divided by waterDrag / 0.25 when
        // drag exceeds 0.25, so drag 0.5 halves 6 to 3. Large splashes also last 2.25 s instead of
        // 1.5 s.
        splash.speed = (large ? 9.0f : 6.0f) / ((this.waterDrag > 0.25f) ? (this.waterDrag / 0.25f) : 1.0f);
        splash.duration = (large ? 2.25f : 1.5f);
        // step -1 makes update() apply the first impulse on its next pass.
        splash.step = -1;
    }
    
    /**
     * Velocity-based splash for contacts without points. There is no depth check here, only the
     * speed and capacity rules shared with addSplashAtPoints.
     */
    private void addSplashFromVelocity(final Fixture fixture, final boolean large) {
        final Vector2 linearVelocity = fixture.getBody().getLinearVelocity();
        float speed = linearVelocity.y;
        if (Math.abs(linearVelocity.y) > this.maxSplashSpeed) {
            speed = ((linearVelocity.y > 0.0f) ? this.maxSplashSpeed : (-this.maxSplashSpeed));
        }
        if (Math.abs(linearVelocity.y) < this.minSplashSpeed) {
            return;
        }
        Splash splash = null;
        if (this.activeSplashes.size >= this.maxSplashes) {
            float weakest = Float.MAX_VALUE;
            for (final Splash candidate : this.activeSplashes) {
                final float remainingStrength = Math.abs(candidate.strength) * (candidate.duration - candidate.elapsed) / candidate.duration;
                if (weakest > remainingStrength) {
                    weakest = remainingStrength;
                    splash = candidate;
                }
            }
            if (Math.abs(speed) < Math.abs(weakest)) {
                return;
            }
        }
        final Vector2 worldCenter = fixture.getBody().getWorldCenter();
        final float divisor = 2.0f;
        // The fixture is treated as a square box, centred on the body's world centre, whose side
        // equals its larger dimension.
        final float extent = Math.max(FixtureUtils.getWidth(fixture), FixtureUtils.getHeight(fixture));
        int indexSum = 0;
        int hits = 0;
        // Average the indices of all columns overlapping the fixture's bounds.
        for (int i = 0; i < this.waterColumns.size; ++i) {
            final WaterColumn waterColumn = this.waterColumns.get(i);
            // A column counts when its x, widened by one column width, overlaps the box
            // horizontally and its height band overlaps it vertically. The box is moved by
            // -bodyOffsetY - depthOffset into column coordinates.
            if (waterColumn.position.x + this.columnWidth >= worldCenter.x - extent / divisor && waterColumn.position.x - this.columnWidth <= worldCenter.x + extent / divisor && waterColumn.position.y + waterColumn.height / divisor >= worldCenter.y - this.bodyOffsetY - extent / divisor - this.depthOffset && waterColumn.position.y - waterColumn.height / divisor <= worldCenter.y - this.bodyOffsetY + extent / divisor - this.depthOffset) {
                ++hits;
                indexSum += i;
            }
        }
        if (hits <= 0) {
            return;
        }
        // The splash centre is the integer mean of the hit indices, so hits on 4, 5 and 6 give 5.
        // With no hits nothing is started, even at capacity.
        final int center = indexSum / hits;
        if (splash == null) {
            if (this.splashPool.size == 0) {
                splash = new Splash();
            }
            else {
                splash = this.splashPool.get(this.splashPool.size - 1);
                this.splashPool.removeIndex(this.splashPool.size - 1);
            }
            this.activeSplashes.add(splash);
        }
        splash.strength = speed;
        splash.center = center;
        splash.elapsed = 0.0f;
        splash.speed = (large ? 9.0f : 6.0f) / ((this.waterDrag > 0.25f) ? (this.waterDrag / 0.25f) : 1.0f);
        splash.duration = (large ? 2.25f : 1.5f);
        splash.step = -1;
    }
    
    /**
     * Unregisters the second fixture unless the contact was on the chain. removeValue compares by
     * identity and removes only the first match.
     */
    public final void removeBodyFixture(final Fixture fixture, final Fixture fixture2) {
        if (!this.hasChainFixture || !(fixture.getShape() instanceof ChainShape)) {
            this.bodyFixtures.removeValue(fixture2, false);
        }
    }
    
    /**
     * Fills the array from FixtureUtils.getVertexArray with the world-space positions of the
     * fixture's local vertices, one per index.
     */
    private static Array<Vector2> getWorldVertices(final Fixture fixture) {
        final Vector2[] localVertices = FixtureUtils.getLocalVertices(fixture);
        final Array<Vector2> points = FixtureUtils.getVertexArray(fixture);
        for (int i = 0; i < localVertices.length; ++i) {
            points.get(i).set(fixture.getBody().getWorldPoint(localVertices[i]));
        }
        return points;
    }
    
    /**
     * Releases the GPU mesh, and a second call does nothing. updateMesh and renderMesh use the
     * mesh directly, so they must not run afterwards.
     */
    public final void dispose() {
        if (this.mesh != null) {
            this.mesh.dispose();
            this.mesh = null;
        }
    }
    
    /**
     * Returns the water to its starting state: flat columns, the body back at startPosition with
     * no velocity, and the drive restarted.
     */
    public final void reset() {
        // Dropping the cache lets the kernel weights pick up a changed blurScale.
        this.kernelCache = null;
        if (this.waterColumns != null) {
            for (int i = 0; i < this.waterColumns.size; ++i) {
                this.waterColumns.get(i).position.y = this.topLeftPoint.y;
            }
        }
        this.driveDirection = -1.0f;
        this.body.setTransform(this.startPosition, 0.0f);
        this.body.setLinearVelocity(0.0f, 0.0f);
        this.bodyOffsetY = 0.0f;
        // Restarts toward offset driveRange at driveSpeed. With driveSpeed 0, moveToOffset just
        // leaves the body at rest.
        this.moveToOffset(this.driveSpeed, this.driveRange);
    }
    
    /**
     * Moves the body toward targetOffsetY at verticalSpeed and resets driveDirection to -1. The
     * driving flag is unchanged, so an active drive keeps swinging from this target on arrival.
     */
    public final void driveTo(final float verticalSpeed, final float targetOffsetY) {
        this.driveDirection = -1.0f;
        this.moveToOffset(verticalSpeed, targetOffsetY);
    }
    
    // Starts moving the body vertically toward the given offset from its start position.
    private void moveToOffset(final float verticalSpeed, final float targetOffsetY) {
        this.verticalSpeed = verticalSpeed;
        this.targetOffsetY = targetOffsetY;
        // Zero speed means stop: velocity is cleared and update() has no move to track.
        if (this.verticalSpeed == 0.0f) {
            this.body.setLinearVelocity(0.0f, 0.0f);
            this.isMoving = false;
            return;
        }
        // A negative target deeper than the water's height is limited to that height less 0.2.
        // With top 2 and bottom 0, a target of -3 becomes -2 + 0.2 = -1.8.
        if (this.targetOffsetY < 0.0f && this.targetOffsetY < this.surfaceLevel - this.topLeftPoint.y) {
            this.targetOffsetY = this.surfaceLevel - this.topLeftPoint.y + 0.2f;
        }
        this.lastBodyY = this.body.getPosition().y;
        final float currentOffset = this.lastBodyY - this.startPosition.y;
        // The body is already at the exact target offset, so it is stopped rather than given a
        // zero-length move.
        if (currentOffset == this.targetOffsetY) {
            this.pendingMove = 0.0f;
            this.body.setLinearVelocity(0.0f, 0.0f);
            this.movedDistance = 0.0f;
            this.isMoving = false;
            return;
        }
        this.movedDistance = 0.0f;
        this.pendingMove = this.targetOffsetY - currentOffset;
        // The sign of the given speed is ignored and taken from the direction of travel. At offset
        // 0 with target 0.5 and speed -2, the body moves up at 2.
        if (this.pendingMove > 0.0f) {
            this.verticalSpeed = Math.abs(this.verticalSpeed);
        }
        else {
            this.verticalSpeed = -Math.abs(this.verticalSpeed);
        }
        this.body.setLinearVelocity(0.0f, this.verticalSpeed);
        this.isMoving = true;
    }
    
    public final float getVerticalSpeed() {
        return this.verticalSpeed;
    }
    
    /**
     * surfaceLevel is the levelled bottom edge before lowerFactor, while getBottomPosition returns
     * the bottom after lowering.
     */
    public final float getSurfaceLevel() {
        return this.surfaceLevel;
    }
    
    public final float getBottomPosition() {
        return this.bottomLeftPoint.y;
    }
    
    /**
     * Builds the water around the body's fixtures. With segmentCount of 2 or less only the physics
     * setup runs and no columns, mesh points or mesh are made, so the mesh methods need
     * segmentCount above 2.
     */
    public WaterSurface(final World world, final Body body, int segmentCount, final AtlasRegion textureRegion, final int ignorePointCount, final float lowerFactor, float waveStepFactor, final float depthScale, final float submergeThreshold, final float depthOffset) {
        this.maxSplashes = 10;
        this.blurScale = 1.0f;
        this.pendingMove = 0.0f;
        this.lastBodyY = 0.0f;
        this.movedDistance = 0.0f;
        this.isMoving = false;
        this.isLocked = false;
        this.quadOffsetY = 0.0f;
        this.kernelCache = null;
        this.depthOffset = 0.06f;
        this.fluidDensity = 1.0f;
        this.waterDrag = 0.25f;
        this.liftCoefficient = 0.25f;
        this.spinForce = 0.0f;
        this.maxDragForce = 2000.0f;
        this.maxLiftForce = 500.0f;
        this.buoyancyFactor = 4.0f;
        this.glowColorBits = Color.WHITE.toFloatBits();
        this.surfaceColorBits = Color.BLUE.toFloatBits();
        this.crestColorBits = Color.WHITE.toFloatBits();
        this.bodyColorBits = Color.BLUE.toFloatBits();
        this.interiorColorBits = Color.BLUE.toFloatBits();
        this.surfaceAlpha = 0.8f;
        this.depthAlphaBase = 0.6f;
        this.depthAlphaFalloff = 0.01f;
        this.depthScale = 0.25f;
        this.submergeThreshold = -0.3f;
        this.waveAmplitude = 0.03f;
        this.waveFrequency = 1.0f;
        this.maxSplashSpeed = 2.0f;
        this.minSplashSpeed = this.maxSplashSpeed / 10.0f;
        this.lowerFactor = 0.0f;
        this.segmentCount = 20;
        this.vertexSkip = 0;
        this.waterColumns = new Array<WaterColumn>();
        this.topLeftPoint = new Vector2();
        this.topRightPoint = new Vector2();
        this.bottomLeftPoint = new Vector2();
        this.bottomRightPoint = new Vector2();
        this.maxColumnStep = 0.5f;
        this.startPosition = new Vector2();
        this.bodyOffsetY = 0.0f;
        this.targetOffsetY = 0.0f;
        this.verticalSpeed = 0.0f;
        this.spareCount = 0;
        this.driveSpeed = 0.0f;
        this.driveRange = 0.0f;
        this.driveDirection = -1.0f;
        this.driving = false;
        this.hasChainFixture = false;
        this.gravity = new Vector2();
        this.gravityCopy = new Vector2();
        this.meshDirty = false;
        this.anchorPoint = new Vector2();
        this.anchorOffset = new Vector2();
        this.activeSplashes = new Array<Splash>();
        this.splashPool = new Array<Splash>();
        // The surface fixture is the last non-chain fixture in the list, or the first fixture when
        // all of them are chains. Any chain sets hasChainFixture.
        Fixture surfaceFixture = null;
        for (final Fixture fixture : body.getFixtureList()) {
            if (fixture != null) {
                if (fixture.getShape() instanceof ChainShape) {
                    this.hasChainFixture = true;
                }
                else {
                    surfaceFixture = fixture;
                }
            }
        }
        if (surfaceFixture == null) {
            surfaceFixture = body.getFixtureList().first();
        }
        this.depthOffset = depthOffset;
        this.depthScale = depthScale;
        // depthScale is stored as a magnitude and submergeThreshold as a non-positive value,
        // whatever sign the caller passes.
        if (this.depthScale < 0.0f) {
            this.depthScale = -this.depthScale;
        }
        this.submergeThreshold = submergeThreshold;
        if (this.submergeThreshold > 0.0f) {
            this.submergeThreshold = -this.submergeThreshold;
        }
        this.world = world;
        // Gravity is read once here, so later changes to the world's gravity are not seen by the
        // buoyancy forces.
        this.gravity.set(world.getGravity());
        this.gravityMagnitude = this.gravity.len();
        this.body = body;
        // The body is forced kinematic so that it moves only by the velocities set in
        // moveToOffset.
        if (this.body.getType() != BodyType.KinematicBody) {
            this.body.setType(BodyType.KinematicBody);
        }
        this.startPosition.set(this.body.getPosition());
        this.surfaceFixture = surfaceFixture;
        this.surfacePoints = getWorldVertices(this.surfaceFixture);
        this.bodyFixtures = new Array<Fixture>();
        this.fluidDensity = this.surfaceFixture.getDensity();
        if (segmentCount > 2) {
            this.lowerFactor = lowerFactor;
            this.textureRegion = textureRegion;
            this.originalSurfacePoints = new Array<Vector2>();
            this.originalSurfacePoints.addAll(this.surfacePoints);
            this.computeTopPoints(this.surfacePoints);
            // Without an existing chain, one is added along the levelled top edge. It copies
            // density, filter, friction, sensor flag and restitution from the surface fixture so
            // it collides the same way, and contacts on it then drive splashes.
            if (!this.hasChainFixture) {
                final ChainShape shape = new ChainShape();
                shape.createChain(new Vector2[] { this.body.getLocalPoint(this.topLeftPoint).cpy(), this.body.getLocalPoint(this.topRightPoint).cpy() });
                final FixtureDef fixtureDef = new FixtureDef();
                fixtureDef.shape = shape;
                fixtureDef.density = this.surfaceFixture.getDensity();
                fixtureDef.filter.categoryBits = this.surfaceFixture.getFilterData().categoryBits;
                fixtureDef.filter.groupIndex = this.surfaceFixture.getFilterData().groupIndex;
                fixtureDef.filter.maskBits = this.surfaceFixture.getFilterData().maskBits;
                fixtureDef.friction = this.surfaceFixture.getFriction();
                fixtureDef.isSensor = this.surfaceFixture.isSensor();
                fixtureDef.restitution = this.surfaceFixture.getRestitution();
                this.body.createFixture(fixtureDef);
                this.hasChainFixture = true;
            }
            this.computeBottomPoints(this.surfacePoints);
            final float height = this.topLeftPoint.y - this.bottomLeftPoint.y;
            // lowerFactor lowers the bottom by a fraction of the height. Height 2 and factor 0.1
            // move it 0.2 down.
            this.bottomLeftPoint.y = this.bottomLeftPoint.y - this.lowerFactor * height;
            this.bottomRightPoint.y = this.bottomRightPoint.y - height * this.lowerFactor;
            this.segmentCount = segmentCount;
            // Spacing is adjusted one column at a time into the range 0.15..maxSegmentSpacing. A
            // surface 4 wide asked for 10 columns has spacing 0.4 and grows to 20 columns at 0.2.
            this.columnWidth = (this.topRightPoint.x - this.topLeftPoint.x) / this.segmentCount;
            while (this.columnWidth > WaterSurface.maxSegmentSpacing) {
                ++this.segmentCount;
                this.columnWidth = (this.topRightPoint.x - this.topLeftPoint.x) / this.segmentCount;
            }
            while (this.columnWidth < 0.15f) {
                --this.segmentCount;
                this.columnWidth = (this.topRightPoint.x - this.topLeftPoint.x) / this.segmentCount;
            }
            // vertexSkip starts from ignorePointCount limited to 0..segmentCount / 4 and grows
            // until the outline has at most 20 surface points. Twenty columns start at skip 0 with
            // 21 points and end at skip 1 with 11.
            segmentCount = this.segmentCount / 4;
            this.vertexSkip = (int)FloatMath.clamp(ignorePointCount, 0.0f, segmentCount);
            while (this.segmentCount / (this.vertexSkip + 1) + 1 > 20) {
                ++this.vertexSkip;
            }
            // Round the segment count so that every skipped vertex group is complete.
            segmentCount = this.segmentCount % (this.vertexSkip + 1);
            // With 23 columns and vertexSkip 1, the remainder 1 is removed and 2 are added, giving
            // 24 columns and a recomputed width.
            if (segmentCount != 0) {
                this.segmentCount -= segmentCount;
                this.segmentCount += this.vertexSkip + 1;
                this.columnWidth = (this.topRightPoint.x - this.topLeftPoint.x) / this.segmentCount;
            }
            // The splash kernel reaches about 3 world units on each side, so columnWidth 0.2 gives
            // kernelRadius 15.
            this.kernelRadius = (int)(3.0f / this.columnWidth);
            // Surface points plus the two bottom corners: 20 columns with vertexSkip 1 give 11 + 2
            // = 13.
            this.meshPointCount = this.segmentCount / (this.vertexSkip + 1) + 1 + 2;
            // waveStepFactor is limited above by segmentCount / 6 in integer arithmetic and then
            // below by 3.3333333, so the lower bound wins when the two cross.
            if (waveStepFactor > this.segmentCount / 6) {
                waveStepFactor = this.segmentCount / 6;
            }
            if (waveStepFactor < 3.3333333f) {
                waveStepFactor = 3.3333333f;
            }
            // With 20 columns and the minimum step factor, the frequency is 3.3333333 / 6.6666665
            // * 20 / 20 = 0.5.
            this.waveFrequency = waveStepFactor / 6.6666665f * 20.0f / this.segmentCount;
            this.waterColumns = new Array<WaterColumn>();
            // segmentCount + 1 columns run from the top-left to the top-right point, all at the
            // rest height topLeftPoint.y.
            for (int i = 0; i <= this.segmentCount; ++i) {
                final WaterColumn waterColumn = new WaterColumn(this.topLeftPoint.y, this.depthScale, this.submergeThreshold);
                waterColumn.position.set(this.topLeftPoint.x + this.columnWidth * i, this.topLeftPoint.y);
                this.waterColumns.add(waterColumn);
            }
            this.meshPoints = new Array<Vector2>(this.meshPointCount);
            // Mesh size is one vertex per column plus three for the fan centre and the two bottom
            // corners.
            this.vertexCount = this.waterColumns.size + 2 + 1;
            this.vertexData = new float[this.vertexCount * 4];
            this.colorData = new float[this.vertexCount * 4];
            this.meshDirty = true;
            this.rebuildMeshPoints();
            // Each vertex has four floats, matching updateMesh: two position floats, one packed
            // colour and the scalar s. The attribute names match those in createWaterShader.
            this.mesh = new Mesh(VertexDataType.VertexArray, false, this.vertexCount, 0, new VertexAttribute[] { new VertexAttribute(Usage.Position, 2, "vertex_positions"), new VertexAttribute(Usage.ColorPacked, 4, "quad_colors"), new VertexAttribute(Usage.Generic, 1, "s") });
        }
    }
}
