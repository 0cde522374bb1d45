/*
 * Stores a quaternion as four floats in x, y, z, w order and does the Java-side math of building
 * one from an axis and angle and rotating a vector with it. Transform reads these components to
 * create or set a native transform.
 */
package com.welronix.pbachallenge.bullet.linearmath;

public class Quaternion {
	
	public final float[] components = new float[4];
	
	public Quaternion() {
	}
	
	public Quaternion(float x, float y, float z, float w) {
		components[0] = x;
		components[1] = y;
		components[2] = z;
		components[3] = w;
	}
	
	public Quaternion(Vector3 axis, float angle) {
		setRotation(axis, angle);
	}
	
	public void setRotation(Vector3 axis, float angle) {
		float d = axis.length();
		// Dividing by the axis length normalizes the axis, so a non-unit axis still gives a unit
		// quaternion; a zero-length axis gives non-finite components. Example: axis (0,0,2), angle
		// pi gives s = 0.5, so (0,0,1,0).
		float s = (float)Math.sin(angle * 0.5f) / d;
		components[0] = axis.components[0] * s;
		components[1] = axis.components[1] * s;
		components[2] = axis.components[2] * s;
		components[3] = (float)Math.cos(0.5f * angle);
	}
	
	public void rotate(Vector3 in, Vector3 out) {
       	  // Computes q*v*conj(q) in two steps: the product of this quaternion with v as a pure
       	  // quaternion (mw is its scalar part), then that times the conjugate, dropping the scalar
       	  // part. in may equal out, since in is fully read first. Example: (0,0,1,0) maps (1,0,0)
       	  // to (-1,0,0).
       	  float mw = - components[0]*in.components[0] - components[1]*in.components[1] - components[2]*in.components[2];
		  float mx =   components[3]*in.components[0] + components[1]*in.components[2] - components[2]*in.components[1];
		  float my =   components[3]*in.components[1] + components[2]*in.components[0] - components[0]*in.components[2];
		  float mz =   components[3]*in.components[2] + components[0]*in.components[1] - components[1]*in.components[0];

		  out.components[0] = - mw*components[0] + mx*components[3] - my*components[2] + mz*components[1];
		  out.components[1] = - mw*components[1] + my*components[3] - mz*components[0] + mx*components[2];
		  out.components[2] = - mw*components[2] + mz*components[3] - mx*components[1] + my*components[0];
	}
	
}
