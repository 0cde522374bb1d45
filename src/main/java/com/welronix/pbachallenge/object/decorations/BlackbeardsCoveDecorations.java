/*
 * Builds the Blackbeard's Cove alley decoration: a water model, a caustic plane and two particle
 * systems that loop a waterfall and its mist. Both construction paths end in
 * setupChildrenAndParticles, which builds the child tree from the water and caustic fields. Only
 * those two objects are saved, because children are left out of the save. An update-children
 * action built with this object calls shouldContinueToUpdateChildren, which needs decorationLoaded
 * to have stored the scene first.
 */
package com.welronix.pbachallenge.object.decorations;

import com.welronix.pbachallenge.scene.GameScene;
import com.welronix.pbachallenge.util.AlleyDecorationsHelper;
import com.welronix.pbachallenge.views.AlleyView;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.Node;
import com.welronix.ui.Object3D;
import com.welronix.ui.TextureAtlas;
import com.welronix.ui.particles.ParticleProducer;
import com.welronix.ui.particles.ParticleSystem3D;

/**
 * Decoration Object3D for the Blackbeard's Cove Alley decorations.
 * It holds the water, caustic reflection, and the particle systems for
 * the waterfall and its mist.
 */
public class BlackbeardsCoveDecorations extends Object3D implements GameSceneDecoration,
		AlleyDecorationsHelper.SetupUpdateChildrenAction.ChildUpdatable {
	public BlackbeardsCoveDecorations() {
		water = new Water();
		caustic = new CausticReflection();
		// The water and caustic fields must be set before this call, because it adds them as
		// children.
		setupChildrenAndParticles();
		action = new AlleyDecorationsHelper.SetupUpdateChildrenAction(this);
		this.addAction(action);
	}

	public BlackbeardsCoveDecorations(PLStateLoader loader) {
		super(loader);
	}

	@Override
	protected boolean shouldSaveChildren() {
		// Children are rebuilt on load instead of saved, so the group and particle systems are
		// never written out.
		return false;
	}

	@Override
	public boolean updateChildren(float dt) {
		return super.updateChildren(dt);
	}

	@Override
	public void initWithStateLoader(PLStateLoader loader) throws StateSaverException {
		super.initWithStateLoader(loader);
		// These keys match the ones written in saveState, and the casts expect the same types that
		// were stored there.
		water = (Water) loader.getSavable("water");
		caustic = (CausticReflection) loader.getSavable("caustic");
		setupChildrenAndParticles();
	}

	/**
	 * Set up the water, caustic reflection and particle systems and add them as children.
	 */
	void setupChildrenAndParticles() {
		Object3D transparentGroup = new Object3D();
		// Depth writes are off for this group, so the caustic plane and the particles do not hide
		// later geometry by depth.
		transparentGroup.getOpenGLState().setDepthMask(false);
		this.addObject3D(transparentGroup);
		transparentGroup.addObject3D(caustic);

		TextureAtlas particleAtlas = TextureAtlas.getAtlasNamed("particles.atlas");
		this.addObject3D(water);

		ParticleSystem3D systemNormal = new ParticleSystem3D();
		systemNormal.setAtlas(particleAtlas);
		transparentGroup.addObject3D(systemNormal);
		// The scale shrinks producer coordinates; for example, the mist's z of -12500 ends up at
		// -25 in this object's space.
		systemNormal.setScale(0.002f);

		ParticleSystem3D systemAdd = new ParticleSystem3D();
		systemAdd.setAtlas(particleAtlas);
		transparentGroup.addObject3D(systemAdd);
		systemAdd.setScale(0.002f);

		ParticleProducer waterfallMist;
		waterfallMist = new ParticleProducer("waterfall_mist.particle");
		waterfallMist.setLoops(true);
		waterfallMist.setPosition(3110.5918f, 0, -12500.0f);
		systemNormal.addProducer(waterfallMist);

		ParticleProducer waterfall;
		waterfall = new ParticleProducer("waterfall.particle");
		waterfall.setLoops(true);
		waterfall.setPosition(3050f, 2000f, -12750f);
		systemAdd.addProducer(waterfall);
	}

	@Override
	public void saveState(PLStateSaver saver) throws StateSaverException {
		super.saveState(saver);
		saver.putSavable("water", water);
		saver.putSavable("caustic", caustic);
	}

	@Override
	public void decorationLoaded(GameScene gameScene) {
		this.gameScene = gameScene;
	}

	@Override
	public void decorationUnloaded(GameScene gameScene) {
	}

	@Override
	public boolean shouldContinueToUpdateChildren() {
		AlleyView alleyView = gameScene.getAlley();
		// Walks from this node up through its parents. Returns true when the alley's current
		// decorations node is this node or one of its ancestors, and false once the root has been
		// passed. gameScene must already have been set by decorationLoaded.
		for (Node node = this; node != null; node = node.getParentNode()) {
			if (alleyView.getDecorations() == node) {
				return true;
			}
		}
		return false;
	}

	private GameScene gameScene;
	private Water water;
	private CausticReflection caustic;
	private AlleyDecorationsHelper.SetupUpdateChildrenAction action;
}
