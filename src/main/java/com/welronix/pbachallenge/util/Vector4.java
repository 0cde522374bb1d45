/*
 * Four-component float vector with setters and scale that change it and return this for chaining,
 * a dot product, and static products with a 4x4 float array. Element m[4*c + r] is row r, column
 * c, so m[12], m[13] and m[14] hold the translation.
 */
package com.welronix.pbachallenge.util;

import com.welronix.util.Point3D;

/**
 * A four-component vector, with products against 4x4 matrices stored column-major, as OpenGL
 * and GLUtils store them.
 */
public class Vector4 {
	public float x, y, z, w;

	public Vector4() {
	}

	public Vector4(float x, float y, float z, float w) {
		set(x, y, z, w);
	}

	public Vector4 set(float x, float y, float z, float w) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.w = w;
		return this;
	}

	public Vector4 set(Vector4 v) {
		return set(v.x, v.y, v.z, v.w);
	}

	public Vector4 scale(float factor) {
		x *= factor;
		y *= factor;
		z *= factor;
		w *= factor;
		return this;
	}

	public float dot(Vector4 v) {
		return x * v.x + y * v.y + z * v.z + w * v.w;
	}

	/**
	 * out = m * (in, 1), keeping x, y and z; out may be in.
	 */
	public static void multiplyPoint4x4_3(float[] m, Point3D in, Point3D out) {
		// Inputs are copied to locals first, which is what lets out be in. Example: identity with
		// m[12]=5 maps (1,2,3) to (6,2,3).
		float x = in.x, y = in.y, z = in.z;
		out.x = m[0] * x + m[4] * y + m[8] * z + m[12];
		out.y = m[1] * x + m[5] * y + m[9] * z + m[13];
		out.z = m[2] * x + m[6] * y + m[10] * z + m[14];
	}

	/**
	 * out = m * (in, 0), so a direction ignores the translation; out may be in.
	 */
	public static void multiplyVector4x4_3(float[] m, Point3D in, Point3D out) {
		float x = in.x, y = in.y, z = in.z;
		// With the same matrix, identity plus m[12]=5, (1,2,3) stays (1,2,3).
		out.x = m[0] * x + m[4] * y + m[8] * z;
		out.y = m[1] * x + m[5] * y + m[9] * z;
		out.z = m[2] * x + m[6] * y + m[10] * z;
	}

	/**
	 * out = m * in; out may be in.
	 */
	public static void multiply4x4_4(float[] m, Vector4 in, Vector4 out) {
		// Full product including w; the result is not divided by w.
		float x = in.x, y = in.y, z = in.z, w = in.w;
		out.x = m[0] * x + m[4] * y + m[8] * z + m[12] * w;
		out.y = m[1] * x + m[5] * y + m[9] * z + m[13] * w;
		out.z = m[2] * x + m[6] * y + m[10] * z + m[14] * w;
		out.w = m[3] * x + m[7] * y + m[11] * z + m[15] * w;
	}
}
