/*
 * Wraps a native motion state created from a matrix float array; updateValues passes the stored
 * handle back to native code, and subclasses can supply their own handle.
 */
package com.welronix.pbachallenge.bullet.linearmath;

public class BoundMotionState extends MotionState {
	
	public BoundMotionState(float[] glMatrix) {
		super(createMotionState(glMatrix));
	}
	
	protected BoundMotionState(long motionState) {
		super(motionState);
	}
	
	public void updateValues() {
		updateValues(motionState);
	}
	
	private static native long createMotionState(float[] glMatrix);
	private static native void updateValues(long motionState);
}
