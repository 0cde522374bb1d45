/*
 * Like BoundMotionState, but its handle comes from a separate native factory taking the matrix
 * array.
 */
package com.welronix.pbachallenge.bullet.linearmath;

public class RotationUnboundMotionState extends BoundMotionState {
	
	public RotationUnboundMotionState(float[] glMatrix) {
		super(createMotionState(glMatrix));
	}
	
	private static native long createMotionState(float[] glMatrix);
}
