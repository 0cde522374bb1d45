/*
 * A pin is a rigid body whose collision shape is three spheres stacked on the y axis plus a base
 * cylinder. All offsets are taken from the center-of-mass height, so the body's origin is its
 * center of mass. Mass, inertia, restitution 0.8 and zero angular damping come from a single
 * shared ConstructionInfo. Each constructor call overwrites its motion state. Each pin also
 * carries an index and a gilded flag, and only the flag is saved and compared.
 */
package com.welronix.pbachallenge.physics;

import com.welronix.pbachallenge.bullet.collision.shapes.CollisionShape;
import com.welronix.pbachallenge.bullet.collision.shapes.CompoundShape;
import com.welronix.pbachallenge.bullet.collision.shapes.CylinderShape;
import com.welronix.pbachallenge.bullet.collision.shapes.MultiSphereShape;
import com.welronix.pbachallenge.bullet.dynamics.dynamics.RigidBody;
import com.welronix.pbachallenge.bullet.linearmath.MotionState;
import com.welronix.pbachallenge.bullet.linearmath.Transform;
import com.welronix.pbachallenge.bullet.linearmath.Vector3;
import com.welronix.pbachallenge.util.Units;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;

public class Pin extends RigidBody {

	private static final float INERTIA_Y_FUDGE_FACTOR = 1;
	/**
	 * Mass in kilograms, matching the masses converted with Units elsewhere.
	 */
	static final float PIN_MASS = 1.58f;
	/**
	 * These factors of 1 leave every scaled dimension unchanged.
	 */
	private static final float PIN_MASS_FUDGE_FACTOR=1;
	
	private static final float BASE_RADIUS = Units.inchToM(2.031f / 2
			* PIN_MASS_FUDGE_FACTOR);
	private static final float TOP_RADIUS = Units.inchToM(2.546f / 2
			* PIN_MASS_FUDGE_FACTOR);
	public static final float PIN_HEIGHT = Units.inchToM(15);
	private static final float MAX_PIN_RADIUS = Units.inchToM(4.766f / 2
			* PIN_MASS_FUDGE_FACTOR);
	private static final float MAX_RADIUS_HEIGHT = Units.inchToM(4.5f)
			* PIN_MASS_FUDGE_FACTOR;
	static final float PIN_CENTER_OF_MASS_HEIGHT = Units
			.inchToM(5.3125f);
	private static final Vector3 PIN_INERTIA = new Vector3();
	private static final float SPHERE_1_RADIUS = Units
			.inchToM(3.5728f / 2 * PIN_MASS_FUDGE_FACTOR);
	/**
	 * The center sits one radius above the base, and the base is at -PIN_CENTER_OF_MASS_HEIGHT, so
	 * this sphere rests on the floor.
	 */
	private static final float SPHERE_1_Y = SPHERE_1_RADIUS 
			- PIN_CENTER_OF_MASS_HEIGHT;
	private static final float SPHERE_2_RADIUS = MAX_PIN_RADIUS;
	private static final float SPHERE_2_Y = MAX_RADIUS_HEIGHT 
			- PIN_CENTER_OF_MASS_HEIGHT;
	private static final float SPHERE_3_RADIUS = TOP_RADIUS;
	private static final float SPHERE_3_Y = PIN_HEIGHT - TOP_RADIUS
			- PIN_CENTER_OF_MASS_HEIGHT;
	private static final float BASE_HEIGHT = Units.inchToM(2f);
	private static final CollisionShape PIN_SHAPE;

	static {
		// Three x, y, z triples, with every center on the y axis.
		float[] x = { 0, SPHERE_1_Y, 0, 0, SPHERE_2_Y, 0, 0, SPHERE_3_Y, 0 };
		float[] radii = { SPHERE_1_RADIUS, SPHERE_2_RADIUS, SPHERE_3_RADIUS };

		MultiSphereShape multiSphere = new MultiSphereShape(x, radii);

		CylinderShape baseCylinder = new CylinderShape(
				CylinderShape.Axis.AXIS_Y, BASE_RADIUS, BASE_HEIGHT * .5f);

		CompoundShape pinShape = new CompoundShape();

		pinShape.addChildShape(new Transform(null, null), multiSphere);
		// Centered half its height above the base, the cylinder fills the bottom 2 inches.
		pinShape
				.addChildShape(new Transform(null, new Vector3(
						0,
						BASE_HEIGHT * .5f - PIN_CENTER_OF_MASS_HEIGHT,
						0)), baseCylinder);

		// Precomputed moments of inertia; the up axis differs from the others
		PIN_INERTIA.set(0.013643964f, 0.0019299226f, 0.013643964f);

		PIN_SHAPE = pinShape;
	}

	/**
	 * This initializer comes after the static block in the text, so PIN_SHAPE and PIN_INERTIA are
	 * already set when it runs.
	 */
	private static final ConstructionInfo PIN_CONSTRUCTION_INFO = 
		new ConstructionInfo(PIN_MASS, null, PIN_SHAPE, PIN_INERTIA);
	
	static{
		PIN_CONSTRUCTION_INFO.restitution = .8f;
		PIN_CONSTRUCTION_INFO.angularDamping = 0;
	}
	
	public Pin(MotionState motionState) {
		super(getInfoForMotionState(motionState));
	}
	
	/**
	 * Mutates the shared instance just before the super constructor reads it, so pins must be
	 * built one at a time.
	 */
	private static ConstructionInfo getInfoForMotionState(MotionState motionState){
		PIN_CONSTRUCTION_INFO.motionState = motionState;
		return PIN_CONSTRUCTION_INFO;
	}

	private boolean gilded;
	private int pinIndex;

	public boolean isGilded() {
		return gilded;
	}

	public void setGilded(boolean shouldBeGold) {
		if (shouldBeGold != gilded) {
			gilded = shouldBeGold;
		}
	}

	public int getPinIndex() {
		return pinIndex;
	}

	void setPinIndex(int index) {
		pinIndex = index;
	}
	
	// Unarchive constructor
	private Pin(PLStateLoader loader) {
		this((MotionState)null);
	}
	
	@Override
	public void saveState(PLStateSaver encoder) throws StateSaverException {
		encoder.put("gilded", Boolean.valueOf(gilded));
		super.saveState(encoder);
	}

	@Override
	public void initWithStateLoader(PLStateLoader loader)
			throws StateSaverException {
		gilded = loader.getBoolean("gilded");
		super.initWithStateLoader(loader);
	}
	
	@Override
	public boolean equals(Object object){
		// Equal when RigidBody equality holds and the gilded flags match; pinIndex is not
		// compared.
		boolean result = false;
		if(super.equals(object)){
			Pin p = (Pin)object;
			if(p.gilded == this.gilded){
				result = true;
			}
		}
		return result;
	}
}
