package com.welronix.pbachallenge.object.decorations;

import javax.microedition.khronos.opengles.GL10;

import com.welronix.pbachallenge.object.ShaderManager;
import com.welronix.pbachallenge.object.programconfig.BlackbeardsCoveWaterReflectionConfig;
import com.welronix.pbachallenge.scene.GameScene;
import com.welronix.pbachallenge.util.TextureManager;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.gl.BitmapTextureDataProvider;
import com.welronix.ui.gl.GLBridge;
import com.welronix.ui.gl.Texture2D;
import com.welronix.ui.objects.Model;

/**
 * A 3D caustic reflection plane for a map.  Cycles through a set of caustic
 * textures, blending each frame into the next.
 */
public class CausticReflection extends Model implements GameSceneDecoration {
	/**
	 * The loader path skips the additive blend function set by the modelName constructor.
	 */
	public CausticReflection(PLStateLoader loader) {
		super(loader);
		setupProgramAndLightingConfiguration();
	}
	
	/**
	 * Subclass constructor.  Loads the given model, sets up the textures and program,
	 * and enables additive blending.
	 */
	protected CausticReflection(String modelName) {
		super(modelName);
		setupProgramAndLightingConfiguration();
		
		// Additive blending: the caustic only brightens what lies beneath it.
		getOpenGLState().setBlendFunction(GL10.GL_ONE, GL10.GL_ONE, GL10.GL_ONE, GL10.GL_ONE);
	}
	
	public CausticReflection() {
		this("blackbeardscove_causticplane.cmdl");
	}
	
	/**
	 * Returns a print-style format string for generating the file names of the
	 * caustic textures.  The string should have exactly one format specifier
	 * for the int parameter which corresponds to the texture's index.
	 */
	protected String getTextureNameFormatString() {
		// Index runs 0 to 11, one per entry of textures.
		return "package://caustic.tar.gz:caustic%d.ctx";
	}
	
	@Override
	public void initWithStateLoader(PLStateLoader loader)
			throws StateSaverException {
		super.initWithStateLoader(loader);
		setupProgramAndLightingConfiguration();
	}

	@Override
	public void saveState(PLStateSaver saver) throws StateSaverException {
		super.saveState(saver);
	}

	@Override
	public void decorationLoaded(GameScene gameScene) {
		
	}
	
	@Override
	public void decorationUnloaded(GameScene gameScene) {
		
	}

	/**
	 * Sets up the texture and custom program, as well as the configuration object
	 * for the custom program's uniforms.
	 */
	void setupProgramAndLightingConfiguration() {
		// The textures array has 12 slots, so the format must resolve for indices 0 to 11.
		String format = getTextureNameFormatString();
		for (int i = 0; i < textures.length; i++) {
			textures[i] = TextureManager.getTexture(String.format(format, i), BitmapTextureDataProvider.Format.L8);
		}
		setTexture(textures[0]);
		// Needs at least two textures; index 1 is the blend target for frame 0.
		nextTexture = textures[1];
		setupProgram();
	}
	
	protected void setupProgram() {
		setCustomProgram(ShaderManager.getInstance().getProgram(ShaderManager.ShaderProgramType.BLACKBEARDS_COVE_CAUSTIC_REFLECTION));
		myConfig = (BlackbeardsCoveWaterReflectionConfig) ShaderManager.getInstance().createConfigForProgram(ShaderManager.ShaderProgramType.BLACKBEARDS_COVE_CAUSTIC_REFLECTION);
		setCustomProgramConfig(myConfig);
	}
	
	@Override
	protected boolean needsUpdates() {
		return true;
	}
	
	public boolean needsBlending() {
		return true;
	}
	
	protected void update(float dt) {
		super.update(dt);

		frameTime += dt;
		// Several frames can be skipped after a long dt; for example frameTime 0.7 gives
		// advancement 2 and leaves about 0.033.
		int advancement = (int)(frameTime/TIME_PER_FRAME);
		if (advancement > 0) {
			frameTime -= advancement*TIME_PER_FRAME;
			// Wraps the frame index within the 12 textures.
			frame = (frame+advancement)%TEXTURE_COUNT;
			setTexture(textures[frame]);
			nextTexture = textures[(frame+1)%TEXTURE_COUNT];
		}
	}
	
	protected void doRender() {
		// frameTime stays below TIME_PER_FRAME after update, so the combine amount runs from 0 to
		// just under 1 across each frame.
		myConfig.setTextureCombineAmount(frameTime/TIME_PER_FRAME);
		
		// Bind the next frame's texture to the second texture unit for blending.
		GLBridge.gl.prepareToDraw();
		GLBridge.gl.glActiveTexture(GL10.GL_TEXTURE1);
		GLBridge.gl.glBindTexture(GL10.GL_TEXTURE_2D, nextTexture.getTextureID());
		GLBridge.gl.glActiveTexture(GL10.GL_TEXTURE0);
		super.doRender();
	}
	
	public BlackbeardsCoveWaterReflectionConfig myConfig;
	
	/**
	 * Three caustic frames per second; a full cycle of 12 takes 4 seconds.
	 */
	protected static final float TIME_PER_FRAME = 0.33333334f;
	protected static final int TEXTURE_COUNT = 12;
	
	private Texture2D[] textures = new Texture2D[TEXTURE_COUNT];
	int frame;
	float frameTime;
	private Texture2D nextTexture;
}
