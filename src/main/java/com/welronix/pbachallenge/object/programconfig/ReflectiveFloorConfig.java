/*
 * Configures the reflective floor shader program with vertex and texture coordinate attributes,
 * the projection-model-view matrix, two texture indices, a bump height and a floor opacity. Each
 * setter stores its value in a field and uploads it as a one-element uniform, using ints for the
 * texture indices and floats for the rest, so the getters report the last value sent.
 * resetToDefaults, called by the ProgramConfig constructor, sends every default.
 */
package com.welronix.pbachallenge.object.programconfig;

import com.welronix.pbachallenge.object.ShaderManager;
import com.welronix.ui.gl.Program;

public class ReflectiveFloorConfig extends ProgramConfig {
	/**
	 * The fields below have no initializers, so the values that resetToDefaults writes during the
	 * superclass constructor are kept.
	 */
	public ReflectiveFloorConfig () {
		super(ShaderManager.ShaderProgramType.REFLECTIVE_FLOOR);
	}

	private static final int ATTRIBUTE_VERTEX_INDEX = 0;
	private static final int ATTRIBUTE_TEX_COORD_INDEX = 1;
	private static final int UNIFORM_MODEL_VIEW_PROJECTION_MATRIX_INDEX = 0;
	/**
	 * Slot numbers for setUniform; attribute slots are counted apart from uniform slots.
	 */
	private static final int UNIFORM_REFLECTION_TEXTURE_INDEX = 1;
	private static final int UNIFORM_NORMAL_MAP_TEXTURE_INDEX = 2;
	private static final int UNIFORM_BUMP_HEIGHT_INDEX = 3;
	private static final int UNIFORM_FLOOR_OPACITY_INDEX = 4;

	private int reflectionTextureIndex;
	private int normalMapTextureIndex;
	private float bumpHeight;
	private float floorOpacity;
	public ShaderManager.ShaderProgramType getType () {
		return ShaderManager.ShaderProgramType.REFLECTIVE_FLOOR;
	}

	public void resetToDefaults () {
		// default attributes
		setAttribute(ATTRIBUTE_VERTEX_INDEX, Program.StandardVertexAttribute.VERTEX);
		setAttribute(ATTRIBUTE_TEX_COORD_INDEX, Program.StandardVertexAttribute.TEXTURE);

		// default uniforms
		setUniform(UNIFORM_MODEL_VIEW_PROJECTION_MATRIX_INDEX, Program.StandardUniform.PROJECTION_MODEL_VIEW_MATRIX);

		setReflectionTextureIndex(2);
		setNormalMapTextureIndex(1);
		setBumpHeight(0.1f);
		setFloorOpacity(0.8f);
	}

	public void setReflectionTextureIndex (int reflectionTextureIndex) {
		this.reflectionTextureIndex = reflectionTextureIndex;
		setUniform(UNIFORM_REFLECTION_TEXTURE_INDEX, Program.UniformSize.SIZE_1X1, new int[] {reflectionTextureIndex});
	}

	public int getReflectionTextureIndex () {
		return reflectionTextureIndex;
	}

	public void setNormalMapTextureIndex (int normalMapTextureIndex) {
		this.normalMapTextureIndex = normalMapTextureIndex;
		setUniform(UNIFORM_NORMAL_MAP_TEXTURE_INDEX, Program.UniformSize.SIZE_1X1, new int[] {normalMapTextureIndex});
	}

	public int getNormalMapTextureIndex () {
		return normalMapTextureIndex;
	}

	public void setBumpHeight (float bumpHeight) {
		this.bumpHeight = bumpHeight;
		setUniform(UNIFORM_BUMP_HEIGHT_INDEX, Program.UniformSize.SIZE_1X1, new float[] {bumpHeight});
	}

	public float getBumpHeight () {
		return bumpHeight;
	}

	public void setFloorOpacity (float floorOpacity) {
		this.floorOpacity = floorOpacity;
		setUniform(UNIFORM_FLOOR_OPACITY_INDEX, Program.UniformSize.SIZE_1X1, new float[] {floorOpacity});
	}

	public float getFloorOpacity () {
		return floorOpacity;
	}

}
