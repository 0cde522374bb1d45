/*
 * Contract for a view that hosts ball effects: it exposes separate particle systems for the ground
 * plane, additive, normal and line effects, accepts actions and 3D objects, and supplies the alley
 * location and a reflected group.
 */
package com.welronix.pbachallenge.views;

import com.welronix.pbachallenge.game.Location;
import com.welronix.ui.Object3D;
import com.welronix.ui.action.Action;
import com.welronix.ui.particles.ParticleSystem2D;
import com.welronix.ui.particles.ParticleSystem3D;

public interface BallDisplayingView {
	public ParticleSystem3D getGroundPlaneParticles();
	public ParticleSystem2D getAdditive2DGroundPlaneParticles();
	public ParticleSystem3D getAdditiveParticles();
	public ParticleSystem3D getNormalParticles();
	public ParticleSystem3D getLineParticles();
	public void addAction(Action action);
	public void removeAction(Action action);
	public boolean addObject3D(Object3D object);
	public boolean removeObject3D(Object3D object);
	public Location getAlleyLocation();
	public Object3D getReflectedGroup();
}
