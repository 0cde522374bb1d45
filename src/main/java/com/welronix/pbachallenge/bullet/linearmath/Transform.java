/*
 * Owns a native transform through its handle, which each constructor registers for destruction
 * with one shared destroyer right after creating it. Callers build one empty or from a Quaternion
 * and origin, then read or write it as a 16-float OpenGL matrix, an origin or a rotation, with
 * each accessor forwarding the handle and values to a native method. MotionState passes the handle
 * field into its own native calls.
 */
package com.welronix.pbachallenge.bullet.linearmath;

import com.welronix.util.NativeObjectDestroyer;
import com.welronix.util.NativeObjectDestructionReference;

public class Transform {
	private static final NativeObjectDestroyer DESTROYER_OF_TRANSFORMS = new NativeObjectDestroyer() {
		@Override
		public void destroy(long nativeObject) {
			destroyTransform(nativeObject);
		}
	};
	
	private static native long createTransform();
	private static native long createTransform(float rotX, float rotY, float rotZ, float rotW, float originX, float originY, float originZ);
	private static native void destroyTransform(long transform);
	private native void setFromOpenGLMatrix(long transform, float[] glMatrix);
	private native void getOpenGLMatrix(long transform, float[] glMatrix);
	private native void setIdentity(long transform);
	private native void setOrigin(long transform, float x, float y, float z);
	private native void getOrigin(long transform, float[] origin);
	private native void setRotation(long transform, float x, float y, float z, float w);
	
	/**
	 * Native handle, final and set once per instance; other classes such as MotionState pass it
	 * straight to native code.
	 */
	public final long transform;

	public Transform() {
		transform = createTransform();
		new NativeObjectDestructionReference(this, transform, DESTROYER_OF_TRANSFORMS);
	}
	
	public Transform(Quaternion rotation, Vector3 origin) {
		// A null rotation defaults to the identity quaternion (0,0,0,1), and a null origin below
		// defaults to (0,0,0).
		float rotX = 0, rotY = 0, rotZ = 0, rotW = 1;
		if(rotation != null) {
			rotX = rotation.components[0];
			rotY = rotation.components[1];
			rotZ = rotation.components[2];
			rotW = rotation.components[3];
		}
		float originX = 0, originY = 0, originZ = 0;
		if(origin != null) {
			originX = origin.components[0];
			originY = origin.components[1];
			originZ = origin.components[2];
		}
		// This handle is registered with DESTROYER_OF_TRANSFORMS, like the one from the
		// no-argument constructor.
		transform = createTransform(rotX, rotY, rotZ, rotW, originX, originY, originZ);
		new NativeObjectDestructionReference(this, transform, DESTROYER_OF_TRANSFORMS);
	}

	public void setFromOpenGLMatrix(float[] glMatrix) {
		// The length is checked in Java before the native call, so a short array throws with its
		// length in the message; a null array throws NullPointerException here.
		if(glMatrix.length < 16) throw new ArrayIndexOutOfBoundsException("Array must be at least 16 elements in length, but is "+glMatrix.length);
		setFromOpenGLMatrix(transform, glMatrix);
	}
	
	public void getOpenGLMatrix(float[] glMatrix) {
		if(glMatrix.length < 16) throw new ArrayIndexOutOfBoundsException("Array must be at least 16 elements in length, but is "+glMatrix.length);
		getOpenGLMatrix(transform, glMatrix);
	}

	public void setIdentity() {
		setIdentity(transform);
	}

	public void getOrigin(float[] origin) {
		// Needs room for x, y, z; unlike the matrix checks, this exception carries no message.
		if(origin.length < 3) throw new ArrayIndexOutOfBoundsException();
		getOrigin(transform, origin);
	}
	
	public void setOrigin(float[] origin) {
		// No explicit check: an array shorter than three throws ArrayIndexOutOfBoundsException
		// from the indexing, before the native call.
		setOrigin(transform, origin[0], origin[1], origin[2]);
	}
	
	public void setOrigin(float x, float y, float z) {
		setOrigin(transform, x, y, z);
	}
	
	public void setRotation(Quaternion quaternion) {
		// Components go to native code in x, y, z, w order, as Quaternion stores them.
		setRotation(transform, quaternion.components[0], 
			quaternion.components[1], quaternion.components[2], 
			quaternion.components[3]);
	}

}
