/*
 * Holds the handle of a natively created motion state and ties its cleanup to this Java object
 * through a NativeObjectDestructionReference. Both public routes end in the protected constructor,
 * which stores the handle and registers it with one shared destroyer that calls
 * destroyMotionState. getWorldTransform and setWorldTransform pass this handle together with a
 * Transform's handle to native code.
 */
package com.welronix.pbachallenge.bullet.linearmath;

import com.welronix.util.NativeObjectDestroyer;
import com.welronix.util.NativeObjectDestructionReference;

public class MotionState {
	
	/**
	 * Native handle, readable by subclasses and callers; BoundMotionState.updateValues passes it
	 * to its own native method.
	 */
	public final long motionState;
	
	private static final NativeObjectDestroyer DESTROYER_OF_MOTION_STATES = new NativeObjectDestroyer() {
		@Override
		public void destroy(long motionState) {
			destroyMotionState(motionState);
		}
	};
	
	private static native long createMotionState(long transform);
	private static native void destroyMotionState(long motionState);
	private native void getWorldTransform(long motionState, long transform);
	private native void setWorldTransform(long motionState, long transform);
	
	public MotionState(Transform transform) {
		this(createMotionState(transform.transform));
	}

	protected MotionState(long motionState) {
		this.motionState = motionState;
		new NativeObjectDestructionReference(this, motionState, DESTROYER_OF_MOTION_STATES);
	}
	
	public void getWorldTransform(Transform transform) {
		getWorldTransform(motionState, transform.transform);
	}
	
	public void setWorldTransform(Transform transform) {
		setWorldTransform(motionState, transform.transform);
	}
}
