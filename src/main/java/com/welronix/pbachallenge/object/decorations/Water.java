/*
 * Draws a bump-mapped water model with a lighting shader. Setup runs in the constructor and after
 * state loading. It installs the water lighting program, creates its config with fixed light
 * positions, colours and shininess, and loads an L8 bump texture. Each update adds dt to a running
 * clock. Each render passes that clock and the alley view to the config, binds the bump texture on
 * texture unit 1, then draws through the model. The scene must call decorationLoaded before the
 * first render. reloadWaterShader rebuilds the program from shader sources kept in the Store,
 * copying them from bundled resources when the Store has none.
 */
package com.welronix.pbachallenge.object.decorations;

import android.opengl.GLES20;

import com.welronix.pbachallenge.object.ShaderManager;
import com.welronix.pbachallenge.object.programconfig.BlackbeardsCoveLightingConfig;
import com.welronix.pbachallenge.scene.GameScene;
import com.welronix.pbachallenge.util.TextureManager;
import com.welronix.pbachallenge.views.AlleyView;
import com.welronix.system.ResourceLoader;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.Store;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.gl.BitmapTextureDataProvider;
import com.welronix.ui.gl.GLBridge;
import com.welronix.ui.gl.Program;
import com.welronix.ui.gl.Shader;
import com.welronix.ui.gl.Texture2D;
import com.welronix.ui.objects.Model;
import com.welronix.util.IOUtils;
import com.welronix.util.Point3D;
import com.welronix.util.RGBAColor;

import java.io.IOException;

public class Water extends Model implements GameSceneDecoration {

	private GameScene gameScene;
	/**
	 * This is the view whose light positions feed the config. decorationLoaded sets it, and
	 * doRender fills it if it is still null.
	 */
	private AlleyView displayingView; 
	private Texture2D bumpTexture;
	/**
	 * Both setupProgramAndLightingConfiguration and reloadWaterShader replace this config.
	 */
	public BlackbeardsCoveLightingConfig myConfig;
	/**
	 * This is the sum of every dt passed to update, handed to the shader as the bump scroll time.
	 * No shown code resets it.
	 */
	float time;
	
	public Water() {
		super("blackbeardscove_water.cmdl");
		
		setTexture(TextureManager.getTexture("transwater.ctx", BitmapTextureDataProvider.Format.TRANSPARENT));
		setupProgramAndLightingConfiguration();
	}
	
	public Water(PLStateLoader loader) {
		super(loader);
		setupProgramAndLightingConfiguration();
	}

	@Override
	public void initWithStateLoader(PLStateLoader loader)
			throws StateSaverException {
		super.initWithStateLoader(loader);
		// The program, config and bump texture are rebuilt here rather than saved, so saveState
		// stores nothing beyond the model's own state.
		setupProgramAndLightingConfiguration();
	}

	@Override
	public void saveState(PLStateSaver saver) throws StateSaverException {
		super.saveState(saver);
	}
	
	@Override
	public void decorationLoaded(GameScene gameScene) {
		displayingView = gameScene.getAlley();
		this.gameScene = gameScene;
	}

	@Override
	public void decorationUnloaded(GameScene gameScene) {
	}
	
	void setupProgramAndLightingConfiguration() {
		setCustomProgram(ShaderManager.getInstance().getProgram(ShaderManager.ShaderProgramType.BLACKBEARDS_COVE_WATER_LIGHTING));
		myConfig = (BlackbeardsCoveLightingConfig) ShaderManager.getInstance().createConfigForProgram(ShaderManager.ShaderProgramType.BLACKBEARDS_COVE_WATER_LIGHTING);
		setCustomProgramConfig(myConfig);

		bumpTexture =  TextureManager.getTexture("package://blackbeardscove_v2.tar.gz:water_bump.ctx", BitmapTextureDataProvider.Format.L8);


		// Unit 1 matches the GL_TEXTURE1 binding in doRender, which leaves unit 0 for the model's
		// own texture.
		myConfig.setBumpMapTexture(1);
		myConfig.setBumpMapHeight(0.09f);
		myConfig.setShininess(128.0f);
		myConfig.setKeyLightPosition(new Point3D(1f, 1f, -5f));
		myConfig.setRimLightPosition(new Point3D(-1.5f, 1f, -5f));
		myConfig.setAmbientColor(new RGBAColor(0.5f, 0.5f, 0.5f, 1.0f));
		myConfig.setDiffuseColor(new RGBAColor(0.5f, 0.5f, 0.5f, 1.0f));
		myConfig.setRimSpecularColor(new RGBAColor(0.0f, 0.5f, 0.5f, 1.0f));
		myConfig.setSpecularColor(new RGBAColor(0.0f, 0.5f, 0.5f, 1.0f));

	}
	
	@Override
	protected boolean needsUpdates() {
		return true;
	}
	
	@Override
	public boolean needsBlending() {
		return true;
	}

	@Override
	protected void update(float dt) {
		time += dt;
	}

	@Override
	protected void doRender() {
		
		// gameScene must already be set by decorationLoaded, otherwise this throws
		// NullPointerException.
		if (displayingView == null) {
			displayingView = gameScene.getAlley();
		}
		
		myConfig.updateLightPositions(displayingView);


		myConfig.setBumpScrollTime(time);
		
        GLBridge.gl.prepareToDraw();
        
        // set the bump map texture in the texture stack (GL_TEXTURE1 / GL_TEXTURE_2D, then back to GL_TEXTURE0)
		GLBridge.gl.glActiveTexture( GLES20.GL_TEXTURE1 );
		GLBridge.gl.glBindTexture( GLES20.GL_TEXTURE_2D, bumpTexture.getTextureID() );	
		// Switching back to unit 0 makes the model's own texture binding in super.doRender go to
		// unit 0, so the bump map stays bound on unit 1.
		GLBridge.gl.glActiveTexture( GLES20.GL_TEXTURE0 );

		super.doRender();
		
	}
	
	/**
	 * Builds a new program from water.vs and water.fs and installs a new config that has the same
	 * lighting values as setupProgramAndLightingConfiguration. bumpTexture is left as it was.
	 */
	public void reloadWaterShader() {
		byte[] vertexShaderData = readDataOrCopyFromResources("water.vs");
		byte[] fragmentShaderData = readDataOrCopyFromResources("water.fs");
		
		// new String(byte[]) decodes with the platform default charset.
		String vs = new String(vertexShaderData);
		String fs = new String(fragmentShaderData);
		
		// 35633 = GL_VERTEX_SHADER, 35632 = GL_FRAGMENT_SHADER
		Shader myVertex = new Shader(GLES20.GL_VERTEX_SHADER, new String[] {vs });
		Shader myFragment = new Shader(GLES20.GL_FRAGMENT_SHADER, new String[] {fs});
		Program myProgram = new Program(myVertex, myFragment,
				new String[] {"cs_Vertex", "cs_Normal", "cs_MultiTexCoord0"},
				new String[] {"cs_ModelViewProjectionMatrix", "cs_ModelViewMatrix", "cs_NormalMatrix",
						"pba_KeyLightPosition", "pba_KeyShininess", "pba_RimLightPosition", "pba_diffuseColor", "pba_ambientColor",
						"pba_specularColor", "pba_BumpTexture", "pba_BumpHeight", "pba_BumpScrollTime", "pba_RimShininess",
						"pba_RimSpecularColor"});
		
		myConfig = new BlackbeardsCoveLightingConfig(myProgram);
		this.setCustomProgram(myProgram);
		this.setCustomProgramConfig(myConfig);
		myConfig.setBumpMapTexture(1);
		myConfig.setBumpMapHeight(0.09f);
		myConfig.setShininess(128.0f);
		myConfig.setKeyLightPosition(new Point3D(1f, 1f, -5f));
		myConfig.setRimLightPosition(new Point3D(-1.5f, 1f, -5f));
		myConfig.setAmbientColor(new RGBAColor(0.5f, 0.5f, 0.5f, 1.0f));
		myConfig.setDiffuseColor(new RGBAColor(0.5f, 0.5f, 0.5f, 1.0f));
		myConfig.setRimSpecularColor(new RGBAColor(0.0f, 0.5f, 0.5f, 1.0f));
		myConfig.setSpecularColor(new RGBAColor(0.0f, 0.5f, 0.5f, 1.0f));

	}
	
	/**
	 * Returns the Store copy of the named file if there is one. Otherwise it loads the bundled
	 * resource and writes it to the Store, so later calls read the Store copy. If loading throws
	 * IOException, the trace is printed and null is written and returned.
	 */
	private byte[] readDataOrCopyFromResources(String resourcName) {
		byte[] resourceData = Store.readData(resourcName);
		if (resourceData == null) {
			try {
				resourceData = IOUtils.streamToByteArray(ResourceLoader.getInstance().loadResourceNamed(resourcName));
			} catch (IOException e) {
				e.printStackTrace();
			}
			Store.writeData(resourceData, resourcName);
		}
		return resourceData;
	}
}
