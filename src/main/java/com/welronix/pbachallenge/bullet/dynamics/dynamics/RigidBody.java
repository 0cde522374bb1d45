/*
 * Wraps a native rigid body whose handle, the inherited collisionObject, is passed to a private
 * native method by almost every public method here. Array arguments are checked for length before
 * the native side fills or reads them. The Java side also keeps the motion state and shape it was
 * built with. State moves in and out in two ways: a named property list holding the transform,
 * both velocities and the activation state, or the compact ordered PhysicsState snapshot. Either
 * way, a loaded activation state is first passed through makeActivationStateSafe.
 */
package com.welronix.pbachallenge.bullet.dynamics.dynamics;

import com.welronix.pbachallenge.bullet.collision.broadphase.BroadphaseProxy;
import com.welronix.pbachallenge.bullet.collision.dispatch.CollisionObject;
import com.welronix.pbachallenge.bullet.collision.shapes.CollisionShape;
import com.welronix.pbachallenge.bullet.linearmath.MotionState;
import com.welronix.pbachallenge.bullet.linearmath.Quaternion;
import com.welronix.pbachallenge.bullet.linearmath.Transform;
import com.welronix.pbachallenge.bullet.linearmath.Vector3;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.ordered.OrderedSavable;
import com.welronix.system.saving.ordered.OrderedStateLoader;
import com.welronix.system.saving.ordered.OrderedStateSaver;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.Arrays;

public class RigidBody extends CollisionObject implements PLSavable
{
	/**
	 * Java references kept next to the native handle, so getMotionState can return the same object
	 * and both stay reachable as long as this body is.
	 */
	private MotionState motionState;
	private CollisionShape shape;

	/**
	 * Bundles every argument for the native constructor. Fields not set in its constructors, such
	 * as damping and restitution, keep Java's default of 0.
	 */
	public static class ConstructionInfo
	{
		public float mass;
		public MotionState motionState;
		public Vector3 localInertia;
		public CollisionShape shape;

		public Transform startTransform;

		public float linearDamping;
		public float angularDamping;
		public float friction;
		public float restitution;
		public float linearSleepingThreshold;
		public float angularSleepingThreshold;

        public boolean additionalDamping;
        public float additionalDampingFactor;
        public float additionalLinearDampingThresholdSqr;
        public float additionalAngularDampingThresholdSqr;
        public float additionalAngularDampingFactor;

        public ConstructionInfo(float mass, MotionState motionState, CollisionShape collisionShape)
        {
        	this(mass, motionState, collisionShape, null);
        }
		
		/**
		 * A null localInertia becomes a new Vector3, so the native call always receives a
		 * component array. The start transform begins as identity.
		 */
		public ConstructionInfo(float mass, MotionState motionState, CollisionShape collisionShape, Vector3 localInertia)
		{
			this.additionalDamping = false;
			this.additionalDampingFactor = 0.005f;
			this.additionalLinearDampingThresholdSqr = 0.01f;
			this.additionalAngularDampingThresholdSqr = 0.01f;
			this.additionalAngularDampingFactor = 0.01f;
	        this.friction = 0.5f;
	        this.linearSleepingThreshold = 0.8f;
	        this.angularSleepingThreshold = 1.0f;

			this.mass = mass;
			this.motionState = motionState;
			shape = collisionShape;
			this.localInertia = localInertia != null ? localInertia : new Vector3();
			startTransform = new Transform();
			startTransform.setIdentity();
		}
	}
	
	public MotionState getMotionState()
	{
		return motionState;
	}
	
	/**
	 * A null state is sent to the native side as handle 0. The Java field is updated only after
	 * the native call returns.
	 */
	public void setMotionState(MotionState newState)
	{
		setMotionState(collisionObject, newState == null ? 0 : newState.motionState);
		this.motionState = newState;
	}
	
	/**
	 * Rejects arrays shorter than three floats before the native code writes into them. The same
	 * array is returned so calls can be chained.
	 */
	public float[] getLinearVelocity(float[] components)
	{
		if (components.length < 3)
			throw new IndexOutOfBoundsException();
		getLinearVelocity(collisionObject, components);
		return components;
	}
	
	public float[] getAngularVelocity(float[] components)
	{
		if (components.length < 3)
			throw new IndexOutOfBoundsException();
		getAngularVelocity(collisionObject, components);
		return components;
	}

	/**
	 * Fills the shared three-float scratch array instead of allocating one per call, so its
	 * contents are overwritten by every call of this or setAngularVelocity(x, y, z) on any body.
	 */
	public void setLinearVelocity(float x, float y, float z)
	{
		TEMP_ARRAY[0] = x;
		TEMP_ARRAY[1] = y;
		TEMP_ARRAY[2] = z;
		setLinearVelocity(collisionObject, TEMP_ARRAY);
	}
	
	public void setLinearVelocity(float[] components)
	{
		if (components.length < 3)
			throw new IndexOutOfBoundsException();
		setLinearVelocity(collisionObject, components);
	}

	public void setAngularVelocity(float x, float y, float z)
	{
		TEMP_ARRAY[0] = x;
		TEMP_ARRAY[1] = y;
		TEMP_ARRAY[2] = z;
		setAngularVelocity(collisionObject, TEMP_ARRAY);
	}

	public void setAngularVelocity(float[] components)
	{
		if (components.length < 3)
			throw new IndexOutOfBoundsException();
		setAngularVelocity(collisionObject, components);
	}
	
	/**
	 * Needs room for sixteen floats, the full matrix the native side writes.
	 */
	public void getCenterOfMassTransform(float[] openglTransformMatrix)
	{
		if (openglTransformMatrix.length < 16)
			throw new IndexOutOfBoundsException();
		getCenterOfMassTransform(collisionObject, openglTransformMatrix);
	}
	
	/**
	 * No length check here; the result goes straight into out.components, and out is returned.
	 */
	public Vector3 getCenterOfMassPosition(Vector3 out)
	{
		getCenterOfMassPosition(collisionObject, out.components);
		return out;
	}
	
	public Quaternion getOrientation(Quaternion out)
	{
		getOrientation(collisionObject, out.components);
		return out;
	}
	
	public void setCenterOfMassTransform(float[] openglTransformMatrix)
	{
		if (openglTransformMatrix.length < 16)
			throw new IndexOutOfBoundsException();
		setCenterOfMassTransform(collisionObject, openglTransformMatrix);
	}
	
	public void setCenterOfMassTransform(Transform transform)
	{
		setCenterOfMassTransform(collisionObject, transform.transform);
	}
	
	public void setCenterOfMassPosition(Vector3 newPos)
	{
		setCenterOfMassPosition(collisionObject, newPos.components);
	}
	
	public void applyCentralForce(Vector3 force)
	{
		applyCentralForce(collisionObject, force.components);
	}
	
	public void applyForce(Vector3 force, Vector3 relativePosition)
	{
		applyForce(collisionObject, force.components, relativePosition.components);
	}
	
	public void applyTorque(Vector3 torque)
	{
		applyTorque(collisionObject, torque.components);
	}
	
	public void clearForces()
	{
		clearForces(collisionObject);
	}

	public void applyCentralImpulse(Vector3 impulse)
	{
		applyCentralImpulse(collisionObject, impulse.components);
	}
	
	public void applyImpulse(Vector3 impulse, Vector3 relativePosition)
	{
		applyImpulse(collisionObject, impulse.components, relativePosition.components);
	}
	
	public void applyTorqueImpulse(Vector3 torque)
	{
		applyTorqueImpulse(collisionObject, torque.components);
	}
	
	public void setGravity(Vector3 gravity)
	{
		setGravity(collisionObject, gravity.components);
	}
	
	public void getGravity(Vector3 gravity)
	{
		getGravity(collisionObject, gravity.components);
	}
	
	public void applyGravity()
	{
		applyGravity(collisionObject);
	}
	
	public void setDamping(float linearDamping, float angularDamping)
	{
		setDamping(collisionObject, linearDamping, angularDamping);
	}
	
	public void translate(Vector3 v)
	{
		translate(collisionObject, v.components);
	}

	/**
	 * A null motion state becomes handle 0, but info.shape must be non-null or its shape handle
	 * lookup throws. The Java fields are set only after the native body exists.
	 */
	public RigidBody(ConstructionInfo info)
	{
		super(createRigidBody(info.mass, info.motionState != null ? info.motionState.motionState : 0, 
				info.startTransform.transform, info.shape.shape, info.localInertia.components, 
				info.linearDamping, info.angularDamping, info.friction, info.restitution, info.linearSleepingThreshold, info.angularSleepingThreshold,
				info.additionalDamping, info.additionalDampingFactor, info.additionalLinearDampingThresholdSqr, info.additionalAngularDampingThresholdSqr,
				info.additionalAngularDampingFactor));
		this.motionState = info.motionState;
		this.shape = info.shape;
	}
	
    public boolean isInWorld()
    {
    	return isInWorld(collisionObject);
    }
    
    /**
     * Builds a new proxy on every call, so two calls never return the same object.
     */
    public BroadphaseProxy getBrodphaseProxy()
    {
    	return new ConcreteBroadphaseProxy(this);
    }
    
    /**
     * Adds nothing beyond passing the body to the BroadphaseProxy constructor.
     */
    private static class ConcreteBroadphaseProxy extends BroadphaseProxy
    {
    	protected ConcreteBroadphaseProxy(CollisionObject anObject)
    	{
    		super(anObject);
    	}
    }
    
	/**
	 * Sixteen floats at four bytes each give the 64-byte "transform" entry, written in
	 * ByteBuffer's default big-endian order. Writing through asFloatBuffer leaves the byte
	 * buffer's position at 0, so array() holds every value.
	 */
	public void saveState(PLStateSaver saver) throws StateSaverException
	{
		float[] temp = new float[16];
		
		getCenterOfMassTransform(temp);
		ByteBuffer transformBuffer = ByteBuffer.allocate(64);
		transformBuffer.asFloatBuffer().put(temp);
		saver.putData("transform", transformBuffer.array());

		// Only the first three floats of temp are used for the velocities.
		getLinearVelocity(temp);
		ByteBuffer velocityBuffer = ByteBuffer.allocate(12);
		FloatBuffer floatView = velocityBuffer.asFloatBuffer();
		floatView.put(temp, 0, 3);
		// Copies the twelve linear-velocity bytes out of velocityBuffer, because its backing array
		// is overwritten next with the angular velocity.
		byte[] velocityBytes = new byte[12];
		velocityBuffer.get(velocityBytes);
		saver.putData("velocity", velocityBytes);

		getAngularVelocity(temp);
		// The float view stayed at position 3 after the last put, so it is rewound before the
		// angular values overwrite the same twelve bytes.
		floatView.rewind();
		floatView.put(temp, 0, 3);
		saver.putData("angularVelocity", velocityBuffer.array());
		
		int activationState = getActivationState();
		saver.putInt("activationState", activationState);
	}

	/**
	 * Reads the layout saveState writes. "transform" needs at least 64 bytes, or the float get
	 * underflows.
	 */
	public void initWithStateLoader(PLStateLoader loader) throws StateSaverException
	{
		float[] temp = new float[16];
		
	    byte[] transformData = loader.getData("transform");
	    ByteBuffer transformBuffer = ByteBuffer.wrap(transformData);
	    FloatBuffer floatBuffer = transformBuffer.asFloatBuffer();
	    floatBuffer.get(temp);
	    setCenterOfMassTransform(temp);
	    
	    byte[] velocityData = loader.getData("velocity");
	    // The byte buffer is still at position 0, because reading through floatBuffer never moved
	    // it. The velocity bytes therefore land in bytes 0 to 11, and the rewound view reads them
	    // back as floats 0 to 2.
	    transformBuffer.put(velocityData);
	    floatBuffer.rewind();
	    floatBuffer.get(temp, 0, 3);
	    setLinearVelocity(temp);
	    
	    velocityData = loader.getData("angularVelocity");
	    // Now the byte buffer sits at 12 and the view at float 3, so the angular bytes fill bytes
	    // 12 to 23 and are read as floats 3 to 5. Changing either read or write order would
	    // misalign the two positions.
	    transformBuffer.put(velocityData);
	    floatBuffer.get(temp, 0, 3);
	    setAngularVelocity(temp);
	    
	    int activationState = loader.getInt("activationState");
	    setActivationState(makeActivationStateSafe(activationState));
	}
	
	// Maps the forced states 5 and 4 back to the ordinary states 2 and 1.
	private static int makeActivationStateSafe(int activationState)
	{
		if (activationState == DISABLE_SIMULATION)
			activationState = ISLAND_SLEEPING;
		else if (activationState == DISABLE_DEACTIVATION)
			activationState = ACTIVE_TAG;
		return activationState;
	}
	
	/**
	 * A fixed-size snapshot of 4*3+1 = 13 floats, filled and applied by the native side, plus an
	 * activation state. The ordered stream holds 14 ints in total, the floats first, so the
	 * reading constructor must keep the same order.
	 */
	public static class PhysicsState implements OrderedSavable
	{
		private float[] state = new float[4*3+1];
		private int activationState;
		
		/**
		 * Stores the activation state as it is; forced states are mapped only when a snapshot is
		 * read back from a loader.
		 */
		public PhysicsState(RigidBody body)
		{
			body.getPhysicsState(body.collisionObject, state);
			activationState = body.getActivationState();
		}
		
		/**
		 * Float.intBitsToFloat reverses the floatToRawIntBits used in saveState, so each float,
		 * NaN payloads included, comes back bit for bit.
		 */
		public PhysicsState(OrderedStateLoader loader) throws StateSaverException
		{
			for (int i = 0; i < state.length; i++)
				state[i] = Float.intBitsToFloat(loader.readInt());
			activationState = makeActivationStateSafe(loader.readInt());
		}

		public void saveState(OrderedStateSaver saver)
		{
			for (int i = 0; i < state.length; i++)
				saver.write(Float.floatToRawIntBits(state[i]));
			saver.write(activationState);
		}
		
		/**
		 * Returns element 8 of the native snapshot array.
		 */
		public float getZ() 
		{
			return state[8];
		}
	}
	
	/**
	 * Two bodies are equal only if they are of the same class and their current native transform,
	 * linear velocity, angular velocity and activation state all match exactly. Arrays.equals
	 * treats NaN as equal to NaN but 0.0f as unequal to -0.0f.
	 */
	@Override
	public boolean equals(Object object)
	{
		if (object == null || object.getClass() != getClass())
			return false;
		RigidBody rb = (RigidBody)object;
		float[] one = new float[16];
		float[] two = new float[16];
		getCenterOfMassTransform(one);
		rb.getCenterOfMassTransform(two);
		if (!Arrays.equals(one, two))
			return false;
		one = new float[3];
		two = new float[3];
		getLinearVelocity(one);
		rb.getLinearVelocity(two);
		if (!Arrays.equals(one, two))
			return false;
		// The three-float arrays from the linear check are reused, since the native calls
		// overwrite all three entries.
		getAngularVelocity(one);
		rb.getAngularVelocity(two);
		if (!Arrays.equals(one, two))
			return false;
		if (getActivationState() != rb.getActivationState())
			return false;
		return true;
	}
	
	/**
	 * Hands the whole snapshot and its stored activation state to the native side in a single
	 * call.
	 */
	public void setFromPhysicsState(PhysicsState state)
	{
		setPhysicsState(collisionObject, state.state, state.activationState);
	}
	
	/**
	 * Returns the handle of the new native body, which the constructor passes to CollisionObject.
	 */
	private static native long createRigidBody(float mass, long motionState, long startTransform, long shape,
			float[] localInertia, float linearDamping, float angularDamping, float friction, float restitution,
			float linearSleepingThreshold, float angularSleepingThreshold, boolean additionalDamping, 
			float additionalDampingFactor, float additionalLinearDampingThresholdSqr, float additionalAngularDampingThresholdSqr,
			float additionalAngularDampingFactor);
	
	/**
	 * Each native method takes the body handle first and reads from or writes into the caller's
	 * arrays.
	 */
	private native void getLinearVelocity(long ptr, float[] outVelocity);
	private native void getAngularVelocity(long ptr, float[] outVelocity);	
	private native void setLinearVelocity(long ptr, float[] velocity);
	private native void setAngularVelocity(long ptr, float[] velocity);
	private native void getCenterOfMassTransform(long ptr, float[] result);
	private native void getCenterOfMassPosition(long ptr, float[] result);
	private native void getOrientation(long ptr, float[] result);
	private native void setCenterOfMassTransform(long ptr, float[] openglTransformMatrix);
	private native void setCenterOfMassTransform(long ptr, long transform);
	private native void setCenterOfMassPosition(long ptr, float[] position);
	private native void applyCentralForce(long ptr, float[] force);
	private native void applyForce(long ptr, float[] force, float[] relativePosition);
	private native void applyTorque(long ptr, float[] torque);
	private native void clearForces(long ptr);
	private native void applyCentralImpulse(long ptr, float[] impulse);
	private native void applyImpulse(long ptr, float[] impulse, float[] relativePosition);
	private native void applyTorqueImpulse(long ptr, float[] torque);
	private native void setGravity(long ptr, float[] gravity);
	private native void getGravity(long ptr, float[] outGravity);
	private native void applyGravity(long ptr);
	private native void setDamping(long ptr, float linearDamping, float angularDamping);
	private native void translate(long ptr, float[] v);
	private native boolean isInWorld(long ptr);
	private native void setMotionState(long ptr, long motionState);
	private native void getPhysicsState(long ptr, float[] result);
	private native void setPhysicsState(long ptr, float[] state, int activationState);

	/**
	 * One three-float array shared by every instance, used only by the three-float velocity
	 * setters.
	 */
	private static final float[] TEMP_ARRAY = new float[3];
}
