/*
 * Builds a tropical scene decoration as a group of two children: a palm model with an alpha
 * texture and face culling turned off, and a TropicalWater surface with blending turned off. The
 * palms get the transparent-cutout shader program and its config, and their own blending is turned
 * off too. The palm model is the only child saved as its own field. After loading,
 * setupPalmsProgram runs again on the restored reference, so the program and config are set up in
 * code each time and are not read from the saved state.
 */
package com.welronix.pbachallenge.object.decorations;

import com.welronix.pbachallenge.object.ShaderManager;
import com.welronix.pbachallenge.util.TextureManager;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.Object3D;
import com.welronix.ui.OpenGLState;
import com.welronix.ui.gl.BitmapTextureDataProvider;
import com.welronix.ui.gl.Texture2D;
import com.welronix.ui.objects.Model;

public class TropicalDecorations extends Object3D {
	private Object3D palms;

	public TropicalDecorations() {
		palms = new Model("package://tropical_v2.tar.gz:tropical_palms.cmdl");
		Texture2D alphaTex = TextureManager.getTexture("package://tropical_v2.tar.gz:tropical_trans.ctx", BitmapTextureDataProvider.Format.AUTO, "package://tropical_v2.tar.gz:tropical_trans.ctx");
		palms.setTexture(alphaTex);
		// With culling off, both faces of the palm triangles are drawn.
		palms.getOpenGLState().setCullingMode(OpenGLState.CullingMode.NONE);
		
		addObject3D(palms);
		
		TropicalWater water = new TropicalWater();
		water.setBlendingEnabled(false);
		addObject3D(water);
		
		// This must run after palms is assigned, because it installs the program and config on
		// that object.
		setupPalmsProgram();
	}
	
	private void setupPalmsProgram() {
		palms.setCustomProgram(ShaderManager.getInstance().getProgram(ShaderManager.ShaderProgramType.TRANSPARENT_CUTOUT));
		palms.setCustomProgramConfig(ShaderManager.getInstance().createConfigForProgram(ShaderManager.ShaderProgramType.TRANSPARENT_CUTOUT));
		palms.setBlendingEnabled(false);
	}
	
	public TropicalDecorations(PLStateLoader loader) {
		super(loader);
	}
	
	@Override
	public boolean updateChildren(float dt) {
		return super.updateChildren(dt);
	}

	@Override
	public void initWithStateLoader(PLStateLoader loader)
			throws StateSaverException {
		super.initWithStateLoader(loader);
		palms = (Object3D) loader.getSavable("palms");
		// This reapplies the cutout program and config to the restored palm model, because
		// saveState writes only the "palms" reference.
		setupPalmsProgram();
	}

	@Override
	public void saveState(PLStateSaver saver) throws StateSaverException {
		super.saveState(saver);
		saver.putSavable("palms", palms);
	}
}
