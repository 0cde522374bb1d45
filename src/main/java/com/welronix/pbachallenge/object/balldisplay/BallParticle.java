/*
 * Builds a particle producer from a configured particle file and ties its emitter position to a
 * physics model. The constructor reads the anchor, file name and flags. loadParticleAndSystem then
 * creates the producer, picks one of the alley's particle systems by particle type, ground-plane
 * flag and blending mode, and caches the inverse of that system's scale. addPositionKeyFrames
 * turns the model's transform into position keyframes on the producer, in that system's units.
 * start hands the producer to the chosen system so it begins emitting.
 */
package com.welronix.pbachallenge.object.balldisplay;

import com.welronix.pbachallenge.object.PhysicsBoundModel;
import com.welronix.pbachallenge.views.BallDisplayingView;
import com.welronix.system.crashreport.Asserts;
import com.welronix.ui.objects.ViewWrapper;
import com.welronix.ui.particles.ParticleProducer;
import com.welronix.ui.particles.ParticleSystem;
import com.welronix.ui.particles.ParticleSystem2D;
import com.welronix.ui.particles.ParticleSystem3D;
import com.welronix.util.Dictionary;
import com.welronix.util.Point3D;

/**
 * A class that produces particles in an alley; other things control when it
 * produces, by adding and removing the producer from the particle system
 * 
 */
public class BallParticle {
	protected ParticleSystem system;
	protected final Point3D centerPoint;
	protected String particleFile;
	protected ParticleProducer producer;
	protected PhysicsBoundModel model;
	protected final boolean anchorRotates;
	protected final boolean groundPlane;
	protected float systemFactorInverted;
	
	public BallParticle(PhysicsBoundModel aModel, BallDisplayingView theAlley, Dictionary configuration) {
		model = aModel;
		// The anchor is an offset from the model's position and defaults to the model's origin.
		centerPoint = configuration.getPoint3D("anchor", 0f, 0f, 0f);
		particleFile = configuration.getString("particle");
		anchorRotates = configuration.getBoolean("anchorRotates");
		groundPlane = configuration.getBoolean("onGround");
		
		// A name given without the extension gets it appended, so "spark" loads "spark.particle";
		// a null name stays null.
		if (particleFile != null && !particleFile.endsWith(".particle")) {
			particleFile = particleFile + ".particle";
		}
		
		loadParticleAndSystem(theAlley);
	}
	
	public void addPositionKeyFrames(float time) {
		float x, y, z;
		
		// The 12 entries are three rows of four: the linear part fills the first three columns and
		// the translation sits in entries 3, 7 and 11.
		model.getTransformRowMajor(transformationTemp);
		// With anchorRotates the anchor goes through the full transform, so it turns with the
		// ball; otherwise only the translation is added and the anchor keeps a fixed world offset.
		if (anchorRotates) {
			x = transformationTemp[0]*centerPoint.x + transformationTemp[1]*centerPoint.y + transformationTemp[2]*centerPoint.z + transformationTemp[3];
			y = transformationTemp[4]*centerPoint.x + transformationTemp[5]*centerPoint.y + transformationTemp[6]*centerPoint.z + transformationTemp[7];
			z = transformationTemp[8]*centerPoint.x + transformationTemp[9]*centerPoint.y + transformationTemp[10]*centerPoint.z + transformationTemp[11];
		} else {
			x = centerPoint.x + transformationTemp[3];
			y = centerPoint.y + transformationTemp[7];
			z = centerPoint.z + transformationTemp[11];
		}

		if (!producer.is3D()) {
			z = -z;
		}
		// Divides out the system's scale so world units become system units; with a system scale
		// of 2, a world x of 3 becomes 1.5.
		x *= systemFactorInverted;
		y *= systemFactorInverted;
		z *= systemFactorInverted;
		// Ground-plane systems use the axes noted below, so world y moves to z and world z becomes
		// -y.
		if (groundPlane) {
			float temp = y;
			y = -z; // x is right, y is behind, z is up
			z = temp;
		}
		addKeyFrame(time, x, y, z);
	}
	
	public void addKeyFrame(float time, float x, float y, float z) {
		producer.addKeyFrame(ParticleProducer.PROPERTY_PRODUCER_POSITION_X, time, x);
		producer.addKeyFrame(ParticleProducer.PROPERTY_PRODUCER_POSITION_Y, time, y);
		producer.addKeyFrame(ParticleProducer.PROPERTY_PRODUCER_POSITION_Z, time, z);
	}
	public void removeKeyFrame(float time) {
		producer.removeKeyFrame(ParticleProducer.PROPERTY_PRODUCER_POSITION_X, time);
		producer.removeKeyFrame(ParticleProducer.PROPERTY_PRODUCER_POSITION_Y, time);
		producer.removeKeyFrame(ParticleProducer.PROPERTY_PRODUCER_POSITION_Z, time);
	}
	
	public void setModel(PhysicsBoundModel aModel) {
		model = aModel;
	}
	
	public ParticleSystem getSystem() {
		return system;
	}
	public void updateSystem(BallDisplayingView theAlley) {
		loadParticleAndSystem(theAlley);
	}
		
	public ParticleProducer getProducer() {
		return producer;
	}
	
	/**
	 * Scratch space shared by every instance, so its contents only mean something within one
	 * addPositionKeyFrames call.
	 */
	private static final float[] transformationTemp = new float[12];
	
	private void loadParticleAndSystem(BallDisplayingView theAlley) {
		// When particleFile is null no new producer is made, and any earlier producer is reused.
		if (particleFile != null) {
			producer = new ParticleProducer(particleFile);
		}
		
		boolean additive = false;
		if (producer == null) {
			Asserts.CSAssert(false, "Unable to load producer %s", particleFile);
		} else {
			additive = producer.getBlendingMode() == ParticleProducer.BLENDING_MODE_ADD;
		}
		
		
		// Line particles take precedence over the ground-plane and additive choices; for example,
		// an additive, non-3D file with onGround set goes to the additive 2D ground-plane system.
		if (producer.getParticleType() == ParticleProducer.PARTICLE_TYPE_LINE) {
			system = theAlley.getLineParticles();
		} else if (groundPlane) {
			// The 2D ground plane system is only used for additive particle files that are not 3D.
			if (additive && !producer.is3D()) {
				system = theAlley.getAdditive2DGroundPlaneParticles();		
			} else {
				system = theAlley.getGroundPlaneParticles();
			}
		} else if (additive) {
			system = theAlley.getAdditiveParticles();
		} else {
			system = theAlley.getNormalParticles();
		}
		
		// A 2D system takes its scale from the ViewWrapper that holds it, so the cast requires
		// that parent.
		if (system instanceof ParticleSystem3D) {
			systemFactorInverted = 1 / ((ParticleSystem3D) system).getScaleX();
		} else {
			systemFactorInverted = 1 / ((ViewWrapper) ((ParticleSystem2D)system).getParentNode()).getScaleX();
		}
	}
	
	/**
	 * Adding the producer to its system is what starts emission, so callers set the position
	 * keyframes before this, as the one-shot displayer does.
	 */
	public void start() {
		if (producer != null) {
			system.addProducer(producer);
		}
	}
}
