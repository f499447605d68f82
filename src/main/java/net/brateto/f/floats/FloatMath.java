/*
 * Static float helpers: clamp bounds a value to an inclusive range, and range is the absolute
 * spread between the max and min of an array, each found by one linear scan.
 */
package net.brateto.f.floats;

public final class FloatMath {
	
	public static float clamp(float x, float lowerlimit, float upperlimit) {
	   if (x < lowerlimit)
	      x = lowerlimit;
	   else if (x > upperlimit)
	      x = upperlimit;
	   return x;
	}
	
	public static float range(float[] vertices){
		  return Math.abs(max(vertices) - min(vertices));
	}
			
	public static float max(float[] vertices){
			// On an empty array max stays at negative infinity and min at positive infinity, so
			// range returns positive infinity.
			float max = Float.NEGATIVE_INFINITY;
			for(float value : vertices){
				max = value > max ? value : max;
			}
			return max;
		}
			
	public static float min(float[] vertices){
			float min = Float.POSITIVE_INFINITY;
			for(float value : vertices){
				min = value < min ? value : min;
			}
			return min;
		}	
}
