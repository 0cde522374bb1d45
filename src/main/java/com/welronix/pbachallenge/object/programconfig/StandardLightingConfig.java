/*
 * Describes a lit shader program to its ProgramConfig base. It binds vertex, normal and
 * texture-coordinate attributes and the standard projection, model-view and normal matrices. It
 * also binds lighting uniforms: key and rim light directions, shininess, diffuse, ambient and
 * specular colors, and the base texture unit. Each setter updates a held value and pushes it to
 * its numbered uniform slot, so the fields and uniforms stay matched. resetToDefaults must run
 * before any point or color setter, because it creates the objects those setters copy into.
 */
package com.welronix.pbachallenge.object.programconfig;

import com.welronix.pbachallenge.object.ShaderManager;
import com.welronix.ui.gl.Program;
import com.welronix.util.Point3D;
import com.welronix.util.RGBAColor;

public class StandardLightingConfig extends ProgramConfig implements LightingPositionConfig {
	private static final int ATTRIBUTE_VERTEX_INDEX = 0;
	private static final int ATTRIBUTE_NORMAL_INDEX = 1;
	private static final int ATTRIBUTE_TEX_COORD_INDEX = 2;
	
	private static final int UNIFORM_MODEL_VIEW_PROJECTION_MATRIX_INDEX = 0;
	private static final int UNIFORM_MODEL_VIEW_MATRIX_INDEX = 1;
	private static final int UNIFORM_NORMAL_MATRIX_INDEX = 2;
	private static final int UNIFORM_KEY_LIGHT_POSITION_INDEX = 3;
	private static final int UNIFORM_SHININESS_INDEX = 4;
	private static final int UNIFORM_RIM_LIGHT_POSITION_INDEX = 5;
	private static final int UNIFORM_DIFFUSE_COLOR_INDEX = 6;
	private static final int UNIFORM_AMBIENT_COLOR_INDEX = 7;
	private static final int UNIFORM_SPECULAR_COLOR_INDEX = 8;
	private static final int UNIFORM_TEXTURE_INDEX = 9;

	private Point3D keyLightPosition;
	private RGBAColor specularColor;
	private RGBAColor diffuseColor;
	private RGBAColor ambientColor;
	private Point3D rimLightPosition;
	private float shininess;

	public StandardLightingConfig() {
		this(ShaderManager.ShaderProgramType.STANDARD_LIGHTING);
	}
	
	/**
	 * Lets subclasses report their own program type to the base while reusing all of this class's
	 * slots, which occupy indices 0 to 9.
	 */
	protected StandardLightingConfig(ShaderManager.ShaderProgramType type) {
		super(type);
	}
	
	@Override
	public ShaderManager.ShaderProgramType getType() {
		return ShaderManager.ShaderProgramType.STANDARD_LIGHTING;
	}
	
	@Override
	public void resetToDefaults() {
		setAttribute(ATTRIBUTE_VERTEX_INDEX, Program.StandardVertexAttribute.VERTEX);
		setAttribute(ATTRIBUTE_NORMAL_INDEX, Program.StandardVertexAttribute.NORMAL);
		setAttribute(ATTRIBUTE_TEX_COORD_INDEX, Program.StandardVertexAttribute.TEXTURE);
		setUniform(UNIFORM_MODEL_VIEW_PROJECTION_MATRIX_INDEX, Program.StandardUniform.PROJECTION_MODEL_VIEW_MATRIX);
		setUniform(UNIFORM_MODEL_VIEW_MATRIX_INDEX, Program.StandardUniform.MODEL_VIEW_MATRIX);
		setUniform(UNIFORM_NORMAL_MATRIX_INDEX, Program.StandardUniform.NORMAL_MATRIX);
		// The field gets a fresh object first because the setter copies into this.keyLightPosition
		// rather than replacing it, so here it copies the point onto itself. (1, 1, 1) normalizes
		// to about (0.577, 0.577, 0.577).
		setKeyLightPosition(keyLightPosition = new Point3D(1.0f, 1.0f, 1.0f));
		setShininess(64);
		setRimLightPosition(rimLightPosition = new Point3D(-5.0f, -2.0f, -2.0f));
		setDiffuseColor(diffuseColor = new RGBAColor(0.65f, 0.65f, 0.65f, 1.0f));
		setAmbientColor(ambientColor = new RGBAColor(0.35f, 0.35f, 0.35f, 1.0f));
		setSpecularColor(specularColor = new RGBAColor(1.0f, 1.0f, 1.0f, 1.0f));
		// The base texture sampler reads from texture unit 0.
		setUniform(UNIFORM_TEXTURE_INDEX, Program.UniformSize.SIZE_1X1, new int[] {0});
	}
	
	@Override
	public Point3D getKeyLightPosition() {
		return keyLightPosition;
	}
	
	@Override
	public void setKeyLightPosition(Point3D keyLightPosition) {
		// Copies the argument into the held point and normalizes it in place before uploading
		// three floats. The getter therefore returns the unit-length direction, not the length the
		// caller passed.
		setUniform(UNIFORM_KEY_LIGHT_POSITION_INDEX, Program.UniformSize.SIZE_3X1, this.keyLightPosition.set(keyLightPosition).normalize().toFloatArray());
	}

	@Override
	public Point3D getRimLightPosition() {
		return rimLightPosition;
	}
	
	@Override
	public void setRimLightPosition(Point3D rimLightPosition) {
		// Same copy-then-normalize path as the key light. The default (-5, -2, -2) becomes roughly
		// (-0.88, -0.35, -0.35).
		setUniform(UNIFORM_RIM_LIGHT_POSITION_INDEX, Program.UniformSize.SIZE_3X1, this.rimLightPosition.set(rimLightPosition).normalize().toFloatArray());
	}
	
	public RGBAColor getSpecularColor() {
		return specularColor;
	}
	
	public void setSpecularColor(RGBAColor specularColor) {
		// The held color is updated by copy, then uploaded into a 3x1 slot through
		// toFloatArray(false). The diffuse and ambient setters follow the same pattern.
		setUniform(UNIFORM_SPECULAR_COLOR_INDEX, Program.UniformSize.SIZE_3X1, this.specularColor.set(specularColor).toFloatArray(false));
	}
	
	public RGBAColor getAmbientColor() {
		return ambientColor;
	}
	
	public void setAmbientColor(RGBAColor ambientColor) {
		setUniform(UNIFORM_AMBIENT_COLOR_INDEX, Program.UniformSize.SIZE_3X1, this.ambientColor.set(ambientColor).toFloatArray(false));
	}

	public RGBAColor getDiffuseColor() {
		return diffuseColor;
	}

	public void setDiffuseColor(RGBAColor diffuseColor) {
		setUniform(UNIFORM_DIFFUSE_COLOR_INDEX, Program.UniformSize.SIZE_3X1, this.diffuseColor.set(diffuseColor).toFloatArray(false));
	}

	public float getShininess() {
		return shininess;
	}

	public void setShininess(float shininess) {
		// Negative values fall back to 64, the default, while zero and positive values pass
		// through unchanged. For example, -5 is stored and uploaded as 64.
		if (shininess < 0) {
			shininess = 64.0f;
		}
		setUniform(UNIFORM_SHININESS_INDEX, Program.UniformSize.SIZE_1X1, new float[] {this.shininess = shininess});
	}
}
