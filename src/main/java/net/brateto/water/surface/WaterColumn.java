/*
 * update steps a column by a frame delta with semi-implicit Euler: first the velocity from the
 * spring and damping, then the position from the new velocity, then a clamp to the band.
 */
package net.brateto.water.surface;

import com.badlogic.gdx.math.Vector2;

/**
 * One column of the water surface: a damped spring that pulls position.y back to its rest height.
 * The column never rises more than upLimit above rest or sinks more than |downLimit| below it.
 */
final class WaterColumn {
    // spring stiffness (1/s^2) and damping (1/s): about 1.5 oscillations per second, and the swing
    // halves in about a second
    private static final float stiffness = 90.0f;
    private static final float damping = 1.5f;

    /** x of the column and y of its top, in world units. */
    final Vector2 position = new Vector2();
    /** Vertical speed of the top, in world units per second. */
    float velocity;
    /** The band the column can move in, upLimit - downLimit. */
    float height;
    private final float restY;
    private final float upLimit;
    private final float downLimit;

    /** upLimit is positive and downLimit zero or negative, both relative to restY. */
    WaterColumn(final float restY, final float upLimit, final float downLimit) {
        this.restY = restY;
        this.upLimit = upLimit;
        this.downLimit = downLimit;
        // height is fixed at construction and does not follow the current displacement.
        this.height = upLimit - downLimit;
        this.position.y = restY;
    }

    void update(final float delta) {
        final float offset = this.position.y - this.restY;
        // Using the updated velocity for the position keeps the spring stable at frame-sized
        // steps. Example with delta 0.1: an offset of 1 and a velocity of 0 give a velocity of -9,
        // and the position then drops by 0.9.
        this.velocity += (-stiffness * offset - damping * this.velocity) * delta;
        this.position.y += this.velocity * delta;
        // At a limit the column stops there.
        if (this.position.y > this.restY + this.upLimit) {
            this.position.y = this.restY + this.upLimit;
            // Zeroing the velocity keeps the column from bouncing off a limit; on later frames
            // only the spring pulls it back.
            this.velocity = 0.0f;
        }
        else if (this.position.y < this.restY + this.downLimit) {
            this.position.y = this.restY + this.downLimit;
            this.velocity = 0.0f;
        }
    }
}
