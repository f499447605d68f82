/*
 * Clips one polygon against a convex one and measures the result: intersect passes the polygon
 * through each clip edge in turn, and computeArea then gives the area and centroid of what is
 * left. Both take Array<Vector2> inputs. intersect never changes its inputs, and it builds a new
 * array for every pass.
 */
package net.brateto.water.surface;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;

/**
 * Polygon clipping and area for the submerged part of a fixture.
 */
final class PolygonUtils {

    private PolygonUtils() {
    }

    /**
     * The part of subject inside clip (Sutherland–Hodgman). clip must be convex and
     * counter-clockwise; subject may be concave. The result holds new vectors, and is empty when
     * the polygons do not overlap.
     */
    static Array<Vector2> intersect(final Array<Vector2> subject, final Array<Vector2> clip) {
        // Copying first leaves subject untouched and gives the result its own vectors.
        Array<Vector2> output = new Array<Vector2>(subject.size);
        for (int i = 0; i < subject.size; ++i) {
            output.add(new Vector2(subject.get(i)));
        }
        // Each clip edge cuts the current polygon; the loop stops early once nothing is left.
        for (int i = 0; i < clip.size && output.size > 0; ++i) {
            final Vector2 a = clip.get(i);
            final Vector2 b = clip.get((i + 1) % clip.size);
            final Array<Vector2> input = output;
            output = new Array<Vector2>(input.size + 2);
            // Starting from the last vertex closes the polygon, so the edge from the last vertex
            // back to the first is tested too.
            Vector2 start = input.peek();
            for (int j = 0; j < input.size; ++j) {
                final Vector2 end = input.get(j);
                final boolean endInside = inside(a, b, end);
                // When an edge crosses the clip line, the crossing point is added before the
                // inside end point, which keeps the vertex order.
                if (endInside != inside(a, b, start)) {
                    output.add(lineCross(start, end, a, b));
                }
                if (endInside) {
                    // Inside points are kept as the same objects; only the first copy and
                    // lineCross create vectors.
                    output.add(end);
                }
                start = end;
            }
        }
        // a point or a segment is no overlap
        if (output.size < 3) {
            output.clear();
        }
        return output;
    }

    // Left of (or on) the edge a->b, which is the inside of a counter-clockwise polygon.
    private static boolean inside(final Vector2 a, final Vector2 b, final Vector2 p) {
        // Cross product of a->b and a->p. Example: a=(0,0), b=(1,0), p=(0,1) gives 1*1 - 0*0 = 1,
        // so p is inside.
        return (b.x - a.x) * (p.y - a.y) - (b.y - a.y) * (p.x - a.x) >= 0.0f;
    }

    // The point where segment s-e crosses the line through a and b.
    private static Vector2 lineCross(final Vector2 s, final Vector2 e, final Vector2 a, final Vector2 b) {
        final float ex = e.x - s.x;
        final float ey = e.y - s.y;
        final float bx = b.x - a.x;
        final float by = b.y - a.y;
        // t is the fraction along s->e at which the cross product with a->b reaches zero. The
        // denominator is zero only for parallel lines, and that cannot happen here because s and e
        // lie on different sides. Example: s=(0,-1), e=(0,1), a=(0,0), b=(1,0) gives t = -1 / -2 =
        // 0.5, so the point is (0,0).
        final float t = (bx * (s.y - a.y) - by * (s.x - a.x)) / (by * ex - bx * ey);
        return new Vector2(s.x + ex * t, s.y + ey * t);
    }

    /**
     * Area of the polygon, always positive, with its centroid written into centroidOut. A polygon
     * without area gives 0 and the average of its points.
     */
    static float computeArea(final Array<Vector2> polygon, final Vector2 centroidOut) {
        // Measured from the first point, which keeps the sums small.
        final Vector2 origin = polygon.get(0);
        float area = 0.0f;
        float cx = 0.0f;
        float cy = 0.0f;
        // Fan of triangles from the first point: each pass adds twice the signed area of the
        // triangle (origin, i, i+1), and the coordinate sums are weighted by that area.
        for (int i = 1; i < polygon.size - 1; ++i) {
            final float x1 = polygon.get(i).x - origin.x;
            final float y1 = polygon.get(i).y - origin.y;
            final float x2 = polygon.get(i + 1).x - origin.x;
            final float y2 = polygon.get(i + 1).y - origin.y;
            final float cross = x1 * y2 - x2 * y1;
            area += cross;
            cx += (x1 + x2) * cross;
            cy += (y1 + y2) * cross;
        }
        // The polygon needs at least one point for get(0). With one or two points the loop adds
        // nothing and the area stays exactly 0.
        if (area == 0.0f) {
            centroidOut.setZero();
            for (int i = 0; i < polygon.size; ++i) {
                centroidOut.add(polygon.get(i));
            }
            centroidOut.scl(1.0f / polygon.size);
            return 0.0f;
        }
        // Dividing by 3 * area removes both the doubled area and the three-point average. Example:
        // the square (0,0),(2,0),(2,2),(0,2) gives area sum 8 and cx = cy = 24, so the centroid is
        // (1,1) and the returned area is 4.
        centroidOut.set(origin.x + cx / (3.0f * area), origin.y + cy / (3.0f * area));
        // abs gives clockwise input the same positive area; the centroid needs no abs because the
        // sign cancels in the division.
        return Math.abs(area / 2.0f);
    }
}
