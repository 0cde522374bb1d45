/*
 * Configures the cosmic pin lighting shader program. It binds vertex and normal attributes, the
 * projection-model-view and normal matrices, normalized key and rim light directions, and diffuse
 * and ambient colors. Each setter calls set on an object this config already holds and then sends
 * the result to a uniform slot with setUniform. The ProgramConfig constructor calls
 * resetToDefaults, which creates each held object before calling its setter, so no setter can run
 * earlier.
 */
package com.welronix.pbachallenge.object.programconfig;

import com.welronix.pbachallenge.object.ShaderManager;
import com.welronix.ui.gl.Program;
import com.welronix.util.Point3D;
import com.welronix.util.RGBAColor;

/**
 * Subclass of ProgramConfig for specifying the programs for pins.
 * 
 */
public class CosmicPinLightingConfig extends ProgramConfig implements LightingPositionConfig {
	
	/**
	 * Slot numbers handed to setAttribute and setUniform; attribute slots and uniform slots are
	 * counted separately, each starting at 0.
	 */
	private static final int ATTRIBUTE_VERTEX_INDEX = 0;
	private static final int ATTRIBUTE_NORMAL_INDEX = 1;
	private static final int UNIFORM_MODEL_VIEW_PROJECTION_MATRIX_INDEX = 0;
	private static final int UNIFORM_NORMAL_MATRIX_INDEX = 1;
	private static final int UNIFORM_KEY_LIGHT_POSITION_INDEX = 2;
	private static final int UNIFORM_RIM_LIGHT_POSITION_INDEX = 3;
	private static final int UNIFORM_DIFFUSE_COLOR_INDEX = 4;
	private static final int UNIFORM_AMBIENT_COLOR_INDEX = 5;
	
	private Point3D keyLightPosition;
	private Point3D rimLightPosition;
	private RGBAColor diffuseColor;
	private RGBAColor ambientColor;
	
	/**
	 * The type passed up must equal getType, because the superclass asserts this before it calls
	 * resetToDefaults.
	 */
	public CosmicPinLightingConfig() {
		super(ShaderManager.ShaderProgramType.COSMIC_PIN_LIGHTING);
	}
	
	@Override
	public ShaderManager.ShaderProgramType getType() {
		return ShaderManager.ShaderProgramType.COSMIC_PIN_LIGHTING;
	}

	
	@Override
	public Point3D getKeyLightPosition() {
		return keyLightPosition;
	}

	@Override
	public void setKeyLightPosition(Point3D keyLightPosition) {
		// Only the normalized direction reaches the shader, so the default (1, 1, 1) is uploaded
		// as about (0.577, 0.577, 0.577).
		setUniform(UNIFORM_KEY_LIGHT_POSITION_INDEX, Program.UniformSize.SIZE_3X1, this.keyLightPosition.set(keyLightPosition).normalize().toFloatArray());
	}


	
	@Override
	public Point3D getRimLightPosition() {
		return rimLightPosition;
	}

	@Override
	public void setRimLightPosition(Point3D rimLightPosition) {
		setUniform(UNIFORM_RIM_LIGHT_POSITION_INDEX, Program.UniformSize.SIZE_3X1, this.rimLightPosition.set(rimLightPosition).normalize().toFloatArray());
	}
	
	@Override
	public void resetToDefaults() {
		//default attributes
		setAttribute(ATTRIBUTE_VERTEX_INDEX, Program.StandardVertexAttribute.VERTEX);
		setAttribute(ATTRIBUTE_NORMAL_INDEX, Program.StandardVertexAttribute.NORMAL);
		//default uniforms
		setUniform(UNIFORM_MODEL_VIEW_PROJECTION_MATRIX_INDEX, Program.StandardUniform.PROJECTION_MODEL_VIEW_MATRIX);
		setUniform(UNIFORM_NORMAL_MATRIX_INDEX, Program.StandardUniform.NORMAL_MATRIX);
		// The position object is created here and then passed to its own setter; setters never
		// allocate, so after this line the field is no longer null.
		keyLightPosition = new Point3D(1.0f, 1.0f, 1.0f);
		setKeyLightPosition(keyLightPosition);
		rimLightPosition = new Point3D(-5.0f,-2.0f,-2.0f);
		setRimLightPosition(rimLightPosition);
		
		diffuseColor = new RGBAColor(0.65f,0.65f,0.65f,1.0f);
		setDiffuseColor(diffuseColor);
		
		ambientColor = new RGBAColor(0.35f,0.35f,0.35f,1.0f);
		setAmbientColor(ambientColor);
		
	}
	
	//#######################  Cosmic Pin Additional Specific Uniforms  ##########################

	public RGBAColor getAmbientColor() {
		return ambientColor;
	}
	

	public void setAmbientColor(RGBAColor ambientColor) {
		this.ambientColor.set(ambientColor);
		// Colors go up as three-component uniforms (SIZE_3X1), with the defaults grey 0.65 for
		// diffuse and 0.35 for ambient.
		setUniform(UNIFORM_AMBIENT_COLOR_INDEX, Program.UniformSize.SIZE_3X1, this.ambientColor.toFloatArray(false));
	}

	public RGBAColor getDiffuseColor() {
		return diffuseColor;
	}
	

	public void setDiffuseColor(RGBAColor diffuseColor) {
		this.diffuseColor.set(diffuseColor);
		setUniform(UNIFORM_DIFFUSE_COLOR_INDEX, Program.UniformSize.SIZE_3X1, this.diffuseColor.toFloatArray(false));
	}
}
