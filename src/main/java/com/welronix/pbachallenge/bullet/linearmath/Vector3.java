/*
 * Holds three floats in a single array that set, scale and normalize change in place, so instances
 * are reused rather than replaced.
 */
package com.welronix.pbachallenge.bullet.linearmath;

/**
 * A three-component vector. The components array is what is handed to the native physics calls.
 */
public class Vector3 {
	
	public final float[] components = new float[3];
	
	public Vector3() {
	}
	
	public Vector3(float x, float y, float z) {
		set(x, y, z);
	}
	
	public void set(float x, float y, float z) {
		components[0] = x;
		components[1] = y;
		components[2] = z;
	}
	
	public void setZero() {
		set(0, 0, 0);
	}
	
	public float length2() {
		return components[0] * components[0] + components[1] * components[1] + components[2] * components[2];
	}
	
	public float length() {
		return (float)Math.sqrt(length2());
	}
	
	public void scale(float factor) {
		components[0] *= factor;
		components[1] *= factor;
		components[2] *= factor;
	}
	
	/**
	 * A zero-length vector gives NaN components, as in Quaternion.setRotation.
	 */
	public void normalize() {
		// E.g. (3, 0, 4) has length 5 and becomes (0.6, 0, 0.8).
		scale(1.0f / length());
	}
	
	/**
	 * out = a - b; out may be a or b.
	 */
	public static void subtract(Vector3 a, Vector3 b, Vector3 out) {
		// All three differences are computed before set writes any of them, which is why out may
		// be a or b.
		out.set(a.components[0] - b.components[0], a.components[1] - b.components[1], a.components[2] - b.components[2]);
	}
}
