/*
 * Extends the standard lighting config with bump mapping: tangent and bitangent vertex attributes,
 * a bump texture index and a bump height. resetToDefaults first runs the parent's defaults, then
 * sets both tangent arrays to null and sets texture 1 and height 1.0. Each setter stores its value
 * and passes it on with setAttribute or setUniform.
 */
package com.welronix.pbachallenge.object.programconfig;

import com.welronix.pbachallenge.object.ShaderManager;
import com.welronix.ui.gl.GLArray;
import com.welronix.ui.gl.Program;

public class StandardBumpMapLightingConfig extends StandardLightingConfig {
		
	protected static final int ATTRIBUTE_TANGENT_INDEX = 3;
	protected static final int ATTRIBUTE_BITANGENT_INDEX = 4;
				
	protected static final int UNIFORM_BUMP_TEXTURE_INDEX = 10;
	protected static final int UNIFORM_BUMP_HEIGHT_INDEX = 11;

	private GLArray tangent;
	private GLArray bitangent;

	private int bumpMapTexture;
	private float bumpMapHeight;
	
	public StandardBumpMapLightingConfig () {
		super(ShaderManager.ShaderProgramType.STANDARD_BUMP_MAP_LIGHTING);
	}
	
	/**
	 * A subclass that passes another shader type here must also override getType to return that
	 * type, because the ProgramConfig constructor asserts the two match.
	 */
	protected StandardBumpMapLightingConfig (ShaderManager.ShaderProgramType shaderType) {
		super(shaderType);
	}
	
	@Override
	public ShaderManager.ShaderProgramType getType() {
		return ShaderManager.ShaderProgramType.STANDARD_BUMP_MAP_LIGHTING;
	}
	
	@Override
	public void resetToDefaults() {
		super.resetToDefaults();
		// No tangent or bitangent array is bound by default; callers supply them through
		// setTangent and setBitangent.
		setTangent(null);
		setBitangent(null);
		setBumpMapTexture(1);
		setBumpMapHeight(1.0f);
	}

	
	public int getBumpMapTexture() {
		return bumpMapTexture;
	}

	public void setBumpMapTexture(int bumpMapTexture) {
		this.bumpMapTexture = bumpMapTexture;
		setUniform(UNIFORM_BUMP_TEXTURE_INDEX, Program.UniformSize.SIZE_1X1, new int[]{bumpMapTexture});
	}

	public GLArray getTangent() {
		return tangent;
	}

	public void setTangent(GLArray tangent) {
		this.tangent = tangent;
		setAttribute(ATTRIBUTE_TANGENT_INDEX, tangent);
	}

	public GLArray getBitangent() {
		return bitangent;
	}

	public void setBitangent(GLArray bitangent) {
		this.bitangent = bitangent;
		setAttribute(ATTRIBUTE_BITANGENT_INDEX, bitangent);
	}

	public float getBumpMapHeight() {
		return bumpMapHeight;
	}

	public void setBumpMapHeight(float bumpMapHeight) {
		this.bumpMapHeight = bumpMapHeight;
		setUniform(UNIFORM_BUMP_HEIGHT_INDEX, Program.UniformSize.SIZE_1X1, new float[]{bumpMapHeight});
	}
	
}
