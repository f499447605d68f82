/*
 * Wraps libGDX's ParticleEffect so callers can treat scale and rotation as absolute values: it
 * records what has been applied and feeds only the difference into the emitters. A running flag,
 * set by start and cleared by stop, is combined with isComplete to decide whether the IfRunning
 * methods and drawScaled do anything. Continuous emitters never complete on their own, so such an
 * effect only becomes free through stop, or through toggleRunning followed by completion.
 */
package net.brateto.tiled;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.ParticleEmitter;
import com.badlogic.gdx.graphics.g2d.ParticleEmitter.ScaledNumericValue;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;

/**
 * libGDX particle effect with absolute scale and rotation, a remembered position, a speed scale for
 * drawScaled, and a running state: an effect is free before its first start and again once it has
 * completed or was stopped. Free effects are neither updated nor drawn by the *IfRunning and
 * drawScaled methods.
 */
public class ParticleEffect extends com.badlogic.gdx.graphics.g2d.ParticleEffect {

	private float x, y;
	/** The scale asked for last. */
	private float scale = 1f;
	/** The scale the emitter values carry; a zero scale is not applied, since it cannot be undone. */
	private float appliedScale = 1f;
	/** Degrees added to every emitter's angle and rotation values. */
	private float rotation;
	private float speedScale = 1f;
	private boolean running;

	public ParticleEffect() {
	}

	/** A copy with the emitters, scale, rotation, speed scale and position of src; it starts free. */
	public ParticleEffect(ParticleEffect src) {
		// The libGDX copy constructor builds new emitters from src's. running is not copied, so
		// the copy starts free.
		super(src);
		scale = src.scale;
		appliedScale = src.appliedScale;
		rotation = src.rotation;
		speedScale = src.speedScale;
		// Goes through the override so the copy's remembered x and y match its emitters.
		setPosition(src.x, src.y);
	}

	/** Loads the emitters from an effect file; the images come from loadSpritesFromAtlas. */
	public void load(FileHandle effectFile) {
		loadEmitters(effectFile);
	}

	public void loadSpritesFromAtlas(TextureAtlas atlas) {
		loadEmitterImages(atlas);
	}

	/** Scales sizes and motion relative to the loaded values; the absolute setScale applies on top. */
	public void scaleEmitters(float factor) {
		// appliedScale is left unchanged, so later setScale ratios apply on top of this factor.
		scaleEffect(factor);
	}

	/** Restarts the emitters and marks the effect running. */
	@Override
	public void start() {
		super.start();
		running = true;
	}

	/**
	 * Clears the particles and rewinds the emitters without marking the effect running, so a
	 * prepared copy stays free until start().
	 */
	public void rewind() {
		// false keeps the emitter scaling, so appliedScale still matches the values the emitters
		// carry.
		reset(false);
	}

	/** Stops at once: the particles vanish and the effect is free. */
	public void stop() {
		reset(false);
		running = false;
	}

	/** True before the first start, after stop, and once every emitter has completed. */
	public boolean isFree() {
		// An effect with a continuous emitter never completes, so it stays running until stop or
		// until allowCompletion lets it finish.
		return !running || isComplete();
	}

	public void updateIfRunning(float delta) {
		if (!isFree()) update(delta);
	}

	public void drawIfRunning(Batch batch) {
		if (!isFree()) draw(batch);
	}

	/** Updates by delta times the speed scale and draws, unless the effect is free. */
	public void drawScaled(Batch batch, float delta) {
		// draw with a delta updates and then draws, so a speed scale of 0.5 runs the particles at
		// half speed.
		if (!isFree()) draw(batch, delta * speedScale);
	}

	public void setSpeedScale(float speedScale) {
		this.speedScale = speedScale;
	}

	/** Lets a running effect complete, and starts a free one. */
	public void toggleRunning() {
		if (isFree()) start();
		else allowCompletion();
	}

	public void setContinuous(boolean continuous) {
		for (ParticleEmitter emitter : getEmitters()) emitter.setContinuous(continuous);
	}

	/** A new independent copy, see the copy constructor. */
	public ParticleEffect obtainCopy() {
		return new ParticleEffect(this);
	}

	@Override
	public void setPosition(float x, float y) {
		this.x = x;
		this.y = y;
		// The superclass call moves every emitter; the fields keep the values for getX, getY and
		// the copy constructor.
		super.setPosition(x, y);
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	/** Sets the absolute scale: the effect is scaled by the ratio to the current scale. */
	public void setScale(float scale) {
		this.scale = scale;
		if (scale != 0 && scale != appliedScale) {
			// Example: with appliedScale 1, setScale(2) scales by 2; a later setScale(0.5) scales
			// by 0.25. setScale(0) records 0 but leaves the emitters as they were.
			scaleEffect(scale / appliedScale);
			appliedScale = scale;
		}
	}

	public float getScale() {
		return scale;
	}

	/**
	 * Sets the absolute rotation in degrees: every emitter's emission angle and particle rotation
	 * are offset from their loaded values by this amount.
	 */
	public void rotate(float degrees) {
		float delta = degrees - rotation;
		// Example: from rotation 0, rotate(90) adds 90, then rotate(30) adds -60.
		if (delta == 0) return;
		rotation = degrees;
		for (ParticleEmitter emitter : getEmitters()) {
			offset(emitter.getAngle(), delta);
			offset(emitter.getRotation(), delta);
		}
	}

	private static void offset(ScaledNumericValue value, float delta) {
		// Both the low and the high ranges shift, so the random spread around the angle is kept.
		value.setLow(value.getLowMin() + delta, value.getLowMax() + delta);
		value.setHigh(value.getHighMin() + delta, value.getHighMax() + delta);
	}
}
