/*
 * Renders the preview scene: a lane floor passed to a Reflector, plus two copies, indexed 0 and 1,
 * of each kind of particle system. The BallDisplayingView getters return the copy at
 * currentParticleSystem. swapParticleSystems parks the current copy at z 38 and reorders the
 * group. It then makes the other copy current at z 0 and clears its producers, so the effects
 * already drawn stay behind while new ones start fresh.
 */
package com.welronix.pbachallenge.ui.proshop.screens.ballscreen;

import android.opengl.GLES11;

import com.welronix.pbachallenge.game.Location;
import com.welronix.pbachallenge.object.Reflector;
import com.welronix.pbachallenge.util.TextureManager;
import com.welronix.pbachallenge.views.BallDisplayingView;
import com.welronix.ui.Object3D;
import com.welronix.ui.OpenGLState;
import com.welronix.ui.TextureAtlas;
import com.welronix.ui.gl.Texture2D;
import com.welronix.ui.objects.Model;
import com.welronix.ui.objects.ViewWrapper;
import com.welronix.ui.particles.ParticleSystem;
import com.welronix.ui.particles.ParticleSystem2D;
import com.welronix.ui.particles.ParticleSystem3D;
import com.welronix.ui.view.View3D;

public class BallPreviewView3D extends View3D implements BallDisplayingView {

	// Used to render Particles
	private ParticleSystem3D[] normalParticles = new ParticleSystem3D[] {null, null};
	private ParticleSystem3D[] additiveParticles = new ParticleSystem3D[] {null, null};
	private ParticleSystem3D[] lineParticles = new ParticleSystem3D[] {null, null};
	private ParticleSystem3D[] groundPlaneParticles = new ParticleSystem3D[] {null, null};
	private ParticleSystem2D[] additive2DGroundPlaneParticles = new ParticleSystem2D[] {null, null};
	private ViewWrapper[] particleSystem2DWrappers = new ViewWrapper[] {null, null};
	/**
	 * These objects are placed in the scene. The 2D systems appear through their ViewWrappers, so
	 * this array and particleSystems list the same five kinds and differ only in that entry.
	 */
	private Object3D[][] particle3Ds = new Object3D[][] {
			particleSystem2DWrappers, groundPlaneParticles, normalParticles, additiveParticles, lineParticles};
	private ParticleSystem[][] particleSystems = new ParticleSystem[][] {
			additive2DGroundPlaneParticles, groundPlaneParticles, normalParticles, additiveParticles, lineParticles};
	
	private TextureAtlas particleAtlas; 
	private Object3D particlesGroup;
	/**
	 * Either 0 or 1, starting at 0; it selects which copy the getters return.
	 */
	private int currentParticleSystem;
	private Object3D reflectedGroup;
	private Model floor;
	private Model translucentFloor;
	private Reflector mainReflector;
	private Location location;
	
	public BallPreviewView3D() {
		particleAtlas = TextureAtlas.getAtlasNamed("particles.atlas");
		particlesGroup = new Object3D();
		// The particle group does not write to the depth buffer.
		particlesGroup.getOpenGLState().setDepthMask(false);
		for (int i = 0; i < 2; i++) {
			additive2DGroundPlaneParticles[i] = new ParticleSystem2D();
			additive2DGroundPlaneParticles[i].setAtlas(particleAtlas);
			particleSystem2DWrappers[i] = new ViewWrapper(additive2DGroundPlaneParticles[i]);
			groundPlaneParticles[i] = new ParticleSystem3D();
			groundPlaneParticles[i].setAtlas(particleAtlas);
			additiveParticles[i] = new ParticleSystem3D();
			additiveParticles[i].setAtlas(particleAtlas);
			normalParticles[i] = new ParticleSystem3D();
			normalParticles[i].setAtlas(particleAtlas);
			lineParticles[i] = new ParticleSystem3D();
			// Ground-plane systems are rotated -π/2 about X so that their drawing plane lies along
			// the floor.
			groundPlaneParticles[i].rotateX(-(float)Math.PI/2);
			particleSystem2DWrappers[i].rotateX((float)-Math.PI/2);
			for (Object3D[] p : particle3Ds) {
				// The 0.002 scale applies to every scene object, including lineParticles, which
				// has no atlas set.
				p[i].setScale(0.002f);
				particlesGroup.addObject3D(p[i]);
			}
			// only draw ground plane particles where the stencil value equals 1
			OpenGLState openGLState = groundPlaneParticles[i].getOpenGLState();
			openGLState.setStencilTestEnabled(true);
			// GL_EQUAL: particles draw only where the stencil value is 1, so ground effects stay on
			// the surface that marks the stencil.
			openGLState.setStencilFunc(GLES11.GL_EQUAL, 1, 0xffffffff);
			openGLState = additive2DGroundPlaneParticles[i].getOpenGLState();
			openGLState.setStencilTestEnabled(true);
			// The 2D ground-plane systems get the same stencil rule as their 3D counterparts.
			openGLState.setStencilFunc(GLES11.GL_EQUAL, 1, 0xffffffff);
		}
		reflectedGroup = new Object3D();
		floor = new Model("laneForPreview.cmdl");
		translucentFloor = new Model("laneForPreview.cmdl");
		Texture2D texture = TextureManager.getTexture("previewLane.jpg");
		floor.setTexture(texture);
		translucentFloor.setTexture(texture);
		// Both floors share the model and texture, and only the second is made translucent; both
		// are given to the Reflector along with reflectedGroup.
		translucentFloor.setOpacity(0.85f);
		mainReflector = new Reflector(floor, translucentFloor,reflectedGroup, false);
		addObject3D(mainReflector);
		
		location = Location.getLocation("generic");
		
		// Particles are added after the reflector, so they come later in the scene's object list.
		addObject3D(particlesGroup);
	}
	
	@Override
	public Location getAlleyLocation() {
		return location;
	}

	@Override
	public ParticleSystem3D getNormalParticles() {
		return normalParticles[currentParticleSystem];
	}

	@Override
	public ParticleSystem3D getAdditiveParticles() {
		return additiveParticles[currentParticleSystem];
	}

	@Override
	public ParticleSystem3D getLineParticles() {
		return lineParticles[currentParticleSystem];
	}

	@Override
	public ParticleSystem3D getGroundPlaneParticles() {
		return groundPlaneParticles[currentParticleSystem];
	}

	@Override
	public ParticleSystem2D getAdditive2DGroundPlaneParticles() {
		return additive2DGroundPlaneParticles[currentParticleSystem];
	}
	@Override
	public Object3D getReflectedGroup() {
		return reflectedGroup;
	}

	/**
	 * Swaps the two particle systems. The current particle system is moved to
	 * the back of the scene, and then will be moved into place as the bowling
	 * ball rolls back around.
	 */
	public void swapParticleSystems() {
		moveParticleSystems(currentParticleSystem, 38);
		rearrangeParticleSystems(currentParticleSystem);
		// Toggles the index between 0 and 1.
		currentParticleSystem = 1-currentParticleSystem;
		moveParticleSystems(currentParticleSystem, 0);
		// Only the newly current copy loses its producers; the parked copy keeps its own.
		removeParticlesFromParticleSystems(currentParticleSystem);
	}
	
	public void resetParticles() {
		for (int i = 0; i < 2; i++) {
			// Both copies are cleared, but currentParticleSystem and their z positions stay
			// unchanged.
			removeParticlesFromParticleSystems(i);
		}
	}
	
	private void moveParticleSystems(int whichParticleSystem, float z) {
		for (Object3D[] p : particle3Ds) {
			p[whichParticleSystem].setZ(z);
		}

	}
	
	private void rearrangeParticleSystems(int backParticleSystem) {
		int frontParticleSystem = 1-backParticleSystem;
		for (Object3D[] p : particle3Ds) {
			// The back copy is brought to the front first and then the front copy, so the front
			// copy ends up as the most recent in each pair.
			particlesGroup.bringObject3DToFront(p[backParticleSystem]);
			particlesGroup.bringObject3DToFront(p[frontParticleSystem]);
		}
	}
	
	private void removeParticlesFromParticleSystems(int whichParticleSystem) {
		for (ParticleSystem[] p : particleSystems) {
			// This iterates particleSystems rather than particle3Ds because the ViewWrappers are
			// not ParticleSystems.
			p[whichParticleSystem].removeAllProducers();
		}
	}
}
