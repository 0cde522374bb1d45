/*
 * Contract shared by the 2D and 3D particle systems: add, remove and list producers, hold a
 * texture atlas, and advance everything with update(dt).
 */
package com.welronix.ui.particles;

import com.welronix.ui.TextureAtlas;

import java.util.List;

/**
 * A <code>ParticleSystem</code> is a collection of <code>ParticleProducer</code>s
 */
public interface ParticleSystem
 {

	public List<ParticleProducer> getProducers();
	public void addProducer(ParticleProducer producer);
	public void removeProducer(ParticleProducer producer);
	public void removeAllProducers();
	public TextureAtlas getAtlas();
	public void setAtlas(TextureAtlas atlas);
	public void update(float dt);

}
