/*
 * Configures the gilded pin lighting shader program, which adds a model-view matrix, a shininess
 * exponent, a specular color, a recenter point and a camera-rotation matrix to the light
 * directions and colors. Color setters keep the color as given but upload a gold-tinted copy made
 * by gildColor, so getters return the untinted value. resetToDefaults runs from the ProgramConfig
 * constructor and creates every held object and array before its setter uses it.
 * updateUndoCameraRotationMatrix is not part of the defaults, so it must be called with a view to
 * fill its slot.
 */
package com.welronix.pbachallenge.object.programconfig;

import com.welronix.pbachallenge.object.ShaderManager;
import com.welronix.ui.gl.Program;
import com.welronix.ui.view.View3D;
import com.welronix.util.Point3D;
import com.welronix.util.RGBAColor;

public class GildedPinLightingConfig extends ProgramConfig implements LightingPositionConfig {
	
	protected static final int ATTRIBUTE_VERTEX_INDEX = 0;
	protected static final int ATTRIBUTE_NORMAL_INDEX = 1;
	protected static final int UNIFORM_MODEL_VIEW_PROJECTION_MATRIX_INDEX = 0;
	protected static final int UNIFORM_MODEL_VIEW_MATRIX_INDEX = 1;
	protected static final int UNIFORM_NORMAL_MATRIX_INDEX = 2;
	protected static final int UNIFORM_KEY_LIGHT_POSITION_INDEX = 3;
	protected static final int UNIFORM_SHININESS_INDEX = 4;
	protected static final int UNIFORM_RIM_LIGHT_POSITION_INDEX = 5;
	protected static final int UNIFORM_DIFFUSE_COLOR_INDEX = 6;
	protected static final int UNIFORM_AMBIENT_COLOR_INDEX = 7;
	protected static final int UNIFORM_SPECULAR_COLOR_INDEX = 8;
	protected static final int UNIFORM_RECENTER_INDEX = 9;	// Point the pins are recentered around
	protected static final int UNIFORM_UNDO_CAMERA_ROTATION_MATRIX_INDEX = 10;	// Used to undo the rotation of the camera
	
	
	private Point3D keyLightPosition;
	private Point3D rimLightPosition;
	private RGBAColor diffuseColor;
	private RGBAColor ambientColor;
	private RGBAColor specularColor;
	private float[] recenter;
	private float shininess;
	
	public GildedPinLightingConfig() {
		super(ShaderManager.ShaderProgramType.GILDED_PIN_LIGHTING);
	}
	
	/**
	 * Simply return GILDED_PIN_LIGHTING.
	 */
	@Override
	public ShaderManager.ShaderProgramType getType() {
		return ShaderManager.ShaderProgramType.GILDED_PIN_LIGHTING;
	}
	
	@Override
	public void resetToDefaults() {
		//default attributes
		setAttribute(ATTRIBUTE_VERTEX_INDEX, Program.StandardVertexAttribute.VERTEX);
		setAttribute(ATTRIBUTE_NORMAL_INDEX, Program.StandardVertexAttribute.NORMAL);
		//default uniforms
		setUniform(UNIFORM_MODEL_VIEW_PROJECTION_MATRIX_INDEX, Program.StandardUniform.PROJECTION_MODEL_VIEW_MATRIX);
		setUniform(UNIFORM_MODEL_VIEW_MATRIX_INDEX, Program.StandardUniform.MODEL_VIEW_MATRIX);
		setUniform(UNIFORM_NORMAL_MATRIX_INDEX, Program.StandardUniform.NORMAL_MATRIX);
		
		keyLightPosition = new Point3D(1.0f, 1.0f, 1.0f);
		setKeyLightPosition(keyLightPosition);
		
		setShininess(64.0f);
		
		rimLightPosition = new Point3D(-5.0f,-2.0f,-2.0f);
		setRimLightPosition(rimLightPosition);
		
		diffuseColor = new RGBAColor(0.65f,0.65f,0.65f,1.0f);
		setDiffuseColor(diffuseColor);
		
		ambientColor = new RGBAColor(0.35f,0.35f,0.35f,1.0f);
		setAmbientColor(ambientColor);
		
		specularColor = new RGBAColor(1.0f, 1.0f, 1.0f, 1.0f);
		setSpecularColor(specularColor);
		
		
		// The recenter array is created once here, and setRecenter copies into it element by
		// element, so it must exist before that call.
		recenter = new float[]{0, 0, 0};
		setRecenter(recenter);
		
	}
	
	@Override
	public Point3D getKeyLightPosition() {
		return keyLightPosition;
	}
	
	@Override
	public void setKeyLightPosition(Point3D keyLightPosition) {
		setUniform(UNIFORM_KEY_LIGHT_POSITION_INDEX, Program.UniformSize.SIZE_3X1, this.keyLightPosition.set(keyLightPosition).normalize().toFloatArray());
	}
	
	@Override
	public Point3D getRimLightPosition() {
		return rimLightPosition;
	}

	@Override
	public void setRimLightPosition(Point3D rimLightPosition) {
		// The rim default (-5, -2, -2) has length sqrt(33), about 5.745, so it is uploaded as
		// about (-0.870, -0.348, -0.348).
		setUniform(UNIFORM_RIM_LIGHT_POSITION_INDEX, Program.UniformSize.SIZE_3X1, this.rimLightPosition.set(rimLightPosition).normalize().toFloatArray());
	}
	
	public RGBAColor getSpecularColor() {
		return specularColor;
	}
	
	/*
	 * Gild the color, so it looks gold
	 */
	static private RGBAColor tmpColor = new RGBAColor();
	/**
	 * Multiplies green by 0.91 and blue by 0.43 and leaves red alone. White specular (1, 1, 1)
	 * becomes (1, 0.91, 0.43), and the default grey diffuse 0.65 becomes (0.65, 0.5915, 0.2795).
	 * The result is one static object shared by every instance, so it holds only until the next
	 * call and must be used at once, as each setter does.
	 */
	static private RGBAColor gildColor(RGBAColor color) {
		tmpColor.set(color);
		tmpColor.g *= .91f;
		tmpColor.b *= .43f;
		return tmpColor;
	}

	
	public void setSpecularColor(RGBAColor specularColor) {
		this.specularColor.set(specularColor);
		// The held specular color stays untinted; only the uploaded copy is gilded.
		setUniform(UNIFORM_SPECULAR_COLOR_INDEX, Program.UniformSize.SIZE_3X1, gildColor(this.specularColor).toFloatArray(false));
	}

	public RGBAColor getAmbientColor() {
		return ambientColor;
	}
	

	public void setAmbientColor(RGBAColor ambientColor) {
		this.ambientColor.set(ambientColor);
		setUniform(UNIFORM_AMBIENT_COLOR_INDEX, Program.UniformSize.SIZE_3X1, gildColor(this.ambientColor).toFloatArray(false));
	}

	public RGBAColor getDiffuseColor() {
		return diffuseColor;
	}
	

	public void setDiffuseColor(RGBAColor diffuseColor) {
		this.diffuseColor.set(diffuseColor);
		setUniform(UNIFORM_DIFFUSE_COLOR_INDEX, Program.UniformSize.SIZE_3X1, gildColor(this.diffuseColor).toFloatArray(false));
	}

	public float getShininess() {
		return shininess;
	}
	

	public void setShininess(float shininess) {
		this.shininess = shininess;
		setUniform(GildedPinLightingConfig.UNIFORM_SHININESS_INDEX, Program.UniformSize.SIZE_1X1, new float[]{this.shininess});
	}
	
	/**
	 * Reads only the first three elements of the argument, so it needs at least three, and it
	 * hands the held array itself to setUniform.
	 */
	public void setRecenter(float[] recenter) {
		this.recenter[0] = recenter[0];
		this.recenter[1] = recenter[1];
		this.recenter[2] = recenter[2];
		setUniform(UNIFORM_RECENTER_INDEX, Program.UniformSize.SIZE_3X1, this.recenter);
	}
	public float[] getRecenter() {
		return recenter;
	}
	
	/**
	 * One array is shared by all instances, and every call overwrites it before uploading.
	 */
	static private final float[] UNDO_CAMERA_ROTATION_MATRIX = new float[9];	// Used for undoing the camera rotation
	/**
	 * This calculates the undo camera rotation matrix from the modelView matrix and 
	 * stores it in UNIFORM_UNDO_CAMERA_ROTATION_MATRIX_INDEX, to account for the 
	 * camera rotation but not the camera position.
	 * 
	 * @param view	The view
	 */
	public void updateUndoCameraRotationMatrix(View3D view) {
		// Builds the transpose of the upper-left 3x3 block of the 4x4 model-view array; for
		// example, result element 1 takes modelView[4] and element 3 takes modelView[1]. For a
		// pure rotation the transpose is the inverse, which undoes the camera rotation.
		// Translation lies outside that block and is ignored.
		final float[] modelView = view.getModelView();
		UNDO_CAMERA_ROTATION_MATRIX[0] = modelView[0] ;
		UNDO_CAMERA_ROTATION_MATRIX[1] = modelView[4] ;
		UNDO_CAMERA_ROTATION_MATRIX[2] = modelView[8] ;
		UNDO_CAMERA_ROTATION_MATRIX[3] = modelView[1] ;
		UNDO_CAMERA_ROTATION_MATRIX[4] = modelView[5] ;
		UNDO_CAMERA_ROTATION_MATRIX[5] = modelView[9] ;
		UNDO_CAMERA_ROTATION_MATRIX[6] = modelView[2] ;
		UNDO_CAMERA_ROTATION_MATRIX[7] = modelView[6] ;
		UNDO_CAMERA_ROTATION_MATRIX[8] = modelView[10] ;
		setUniform(UNIFORM_UNDO_CAMERA_ROTATION_MATRIX_INDEX, Program.UniformSize.SIZE_3X3, UNDO_CAMERA_ROTATION_MATRIX);
	}

}
