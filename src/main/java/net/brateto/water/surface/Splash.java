package net.brateto.water.surface;

/**
 * One splash on a {@link WaterSurface}: two wave fronts that travel left and right from a column
 * and push the columns they reach. Plain data; the surface drives it and pools it.
 */
final class Splash {
    /** Seconds since the splash started. */
    float elapsed;
    /** Seconds the splash lasts. */
    float duration;
    /** Travel speed of the wave fronts, in world units per second. */
    float speed;
    /** Vertical speed of the impact; its sign is the push direction. */
    float strength;
    /** Columns travelled by the wave fronts so far, -1 before the first push. */
    int step;
    /** Index of the column the splash starts at. */
    int center;
}
