/*
 * Drives the shader for the cove's water, with key and rim light directions, Phong-style colors
 * and shininess, and a bump map that scrolls over time. Each setter stores the value in a public
 * field and pushes it into the matching uniform slot right away, so the fields mirror what the
 * program receives. resetToDefaults binds the standard vertex attributes and matrices, then
 * creates every stored object before calling its setter. updateLightPositions hands both light
 * points and their slots to the shared helper from the interface.
 */
package com.welronix.pbachallenge.object.programconfig;

import com.welronix.pbachallenge.object.ShaderManager;
import com.welronix.pbachallenge.views.AlleyView;
import com.welronix.ui.gl.Program;
import com.welronix.util.Point3D;
import com.welronix.util.RGBAColor;

public class BlackbeardsCoveLightingConfig extends ProgramConfig implements LightingPositionConfig {

    /**
     * Slot numbers in this config's attribute and uniform lists. Each must match the order the
     * program expects.
     */
    protected static final int ATTRIBUTE_VERTEX_INDEX = 0;
    protected static final int ATTRIBUTE_NORMAL_INDEX = 1;
    protected static final int ATTRIBUTE_TEX_COORD_INDEX = 2;

    protected static final int UNIFORM_MODEL_VIEW_PROJECTION_MATRIX_INDEX = 0;
    protected static final int UNIFORM_MODEL_VIEW_MATRIX_INDEX = 1;
    protected static final int UNIFORM_NORMAL_MATRIX_INDEX = 2;
    protected static final int UNIFORM_KEY_LIGHT_POSITION_INDEX = 3;
    protected static final int UNIFORM_SHININESS_INDEX = 4;
    protected static final int UNIFORM_RIM_LIGHT_POSITION_INDEX = 5;
    protected static final int UNIFORM_DIFFUSE_COLOR_INDEX = 6;
    protected static final int UNIFORM_AMBIENT_COLOR_INDEX = 7;
    protected static final int UNIFORM_SPECULAR_COLOR_INDEX = 8;
    protected static final int UNIFORM_BUMP_TEXTURE_INDEX = 9;
    protected static final int UNIFORM_BUMP_HEIGHT_INDEX = 10;
    protected static final int UNIFORM_BUMP_SCROLL_TIME_INDEX = 11;
    protected static final int UNIFORM_RIM_SHININESS_INDEX = 12;
    protected static final int UNIFORM_RIM_SPECULAR_COLOR_INDEX = 13;

    /**
     * Fields are public but hold the last value sent. Changing a field directly does not reach the
     * shader until its setter is called.
     */
    public Point3D keyLightPosition;
    public float shininess;
    public Point3D rimLightPosition;
    public RGBAColor diffuseColor;
    public RGBAColor ambientColor;
    public RGBAColor specularColor;
    public float bumpMapHeight;
    public int bumpMapTexture;
    public float bumpScrollTime;
    public float rimShininess;
    public RGBAColor rimSpecularColor;

    /**
     * Copied by setRecenter and returned by getRecenter; no uniform is written for it.
     */
    private float[] recenter;

    public BlackbeardsCoveLightingConfig() {
        super(ShaderManager.ShaderProgramType.BLACKBEARDS_COVE_WATER_LIGHTING);
    }

    /**
     * Builds the config for an existing Program rather than looking it up by type.
     */
    public BlackbeardsCoveLightingConfig(Program program) {
        super(program);
    }

    @Override
    public ShaderManager.ShaderProgramType getType() {
        return ShaderManager.ShaderProgramType.BLACKBEARDS_COVE_WATER_LIGHTING;
    }

    @Override
    public void resetToDefaults() {
    	setAttribute(ATTRIBUTE_VERTEX_INDEX, Program.StandardVertexAttribute.VERTEX);
        setAttribute(ATTRIBUTE_NORMAL_INDEX, Program.StandardVertexAttribute.NORMAL);
        setAttribute(ATTRIBUTE_TEX_COORD_INDEX, Program.StandardVertexAttribute.TEXTURE);

        setUniform(UNIFORM_MODEL_VIEW_PROJECTION_MATRIX_INDEX, Program.StandardUniform.PROJECTION_MODEL_VIEW_MATRIX);
        setUniform(UNIFORM_MODEL_VIEW_MATRIX_INDEX, Program.StandardUniform.MODEL_VIEW_MATRIX);
        setUniform(UNIFORM_NORMAL_MATRIX_INDEX, Program.StandardUniform.NORMAL_MATRIX);

        // Key and rim light setters copy into the existing point, and the color setters copy into
        // the existing color. Each object is created just before its setter so the copy target
        // exists.
        keyLightPosition = new Point3D(1, 1, 1);
        setKeyLightPosition(keyLightPosition);

        shininess = 64.0f;
        setShininess(shininess);

        rimLightPosition = new Point3D(-5, -2, -2);
        setRimLightPosition(rimLightPosition);

        diffuseColor = new RGBAColor(0.65f, 0.65f, 0.65f, 1f);
        setDiffuseColor(diffuseColor);

        ambientColor = new RGBAColor(0.35f, 0.35f, 0.35f, 1f);
        setAmbientColor(ambientColor);

        specularColor = new RGBAColor(1.0f, 1.0f, 1.0f, 1f);
        setSpecularColor(specularColor);

        recenter = new float[] { 0, 0, 0 };
        setRecenter(recenter);

        // The bump map texture is sent as an int uniform; the height starts at 1 and the scroll
        // time at 0.
        bumpMapTexture = 1;
        setBumpMapTexture(1);
        bumpMapHeight = 1;
        setBumpMapHeight(1);
        bumpScrollTime = 0;
        setBumpScrollTime(0);

        rimShininess = 128;
        setRimShininess(rimShininess);

        rimSpecularColor = new RGBAColor(1, 1, 1, 1);
        setRimSpecularColor(rimSpecularColor);
    }

    @Override
    public Point3D getKeyLightPosition() {
        return keyLightPosition;
    }

    @Override
    public void setKeyLightPosition(Point3D aPointLightPosition) {
        this.keyLightPosition.set(aPointLightPosition);
        // The stored point keeps the given position, but the uniform gets its normalized
        // direction. For example, (1, 1, 1) is sent as about (0.577, 0.577, 0.577).
        setUniform(UNIFORM_KEY_LIGHT_POSITION_INDEX, Program.UniformSize.SIZE_3X1, this.keyLightPosition.normalize().toFloatArray());
    }
    
    @Override
    public Point3D getRimLightPosition() {
        return rimLightPosition;
    }

    @Override
    public void setRimLightPosition(Point3D aPointLightPosition) {
        this.rimLightPosition.set(aPointLightPosition);
        setUniform(UNIFORM_RIM_LIGHT_POSITION_INDEX, Program.UniformSize.SIZE_3X1, this.rimLightPosition.normalize().toFloatArray());
    }

    /**
     * Passes both stored points and their uniform slots to the interface's shared update, which
     * ties the light uniforms to the given view.
     */
    public void updateLightPositions(AlleyView view) {
        updateLightPositions(view, keyLightPosition, UNIFORM_KEY_LIGHT_POSITION_INDEX, rimLightPosition, UNIFORM_RIM_LIGHT_POSITION_INDEX);
    }

    public RGBAColor getSpecularColor() {
        return specularColor;
    }

    /**
     * Copies the color into the stored object and sends it as a three-component uniform built with
     * toFloatArray(false). The ambient and diffuse setters below work the same way.
     */
    public void setSpecularColor(RGBAColor specularColor) {
        this.specularColor.set(specularColor);
        setUniform(UNIFORM_SPECULAR_COLOR_INDEX, Program.UniformSize.SIZE_3X1, this.specularColor.toFloatArray(false));
    }

    public RGBAColor getAmbientColor() {
        return ambientColor;
    }

    public void setAmbientColor(RGBAColor ambientColor) {
        this.ambientColor.set(ambientColor);
        setUniform(UNIFORM_AMBIENT_COLOR_INDEX, Program.UniformSize.SIZE_3X1, this.ambientColor.toFloatArray(false));
    }

    public RGBAColor getDiffuseColor() {
        return diffuseColor;
    }

    public void setDiffuseColor(RGBAColor diffuseColor) {
        this.diffuseColor.set(diffuseColor);
        setUniform(UNIFORM_DIFFUSE_COLOR_INDEX, Program.UniformSize.SIZE_3X1, this.diffuseColor.toFloatArray(false));
    }

    public float getShininess() {
        return shininess;
    }

    public void setShininess(float shininess) {
        this.shininess = shininess;
        setUniform(UNIFORM_SHININESS_INDEX, Program.UniformSize.SIZE_1X1, new float[] {this.shininess});
    }
    
    /**
     * Copies the first three entries, so aRecenter must have a length of at least three.
     */
    public void setRecenter(float[] aRecenter) {
        this.recenter[0] = aRecenter[0];
        this.recenter[1] = aRecenter[1];
        this.recenter[2] = aRecenter[2];
    }
    
    public float[] getRecenter() {
        return recenter;
    }
    
    public void setBumpMapTexture(int bumpMapTex) {
        this.bumpMapTexture = bumpMapTex;
        setUniform(UNIFORM_BUMP_TEXTURE_INDEX, Program.UniformSize.SIZE_1X1, new int[] {this.bumpMapTexture});
    }
    
    public void setBumpMapHeight(float bumpMapHeight) {
        this.bumpMapHeight = bumpMapHeight;
        setUniform(UNIFORM_BUMP_HEIGHT_INDEX, Program.UniformSize.SIZE_1X1, new float[] {this.bumpMapHeight});
    }
    
    public void setBumpScrollTime(float time) {
        this.bumpScrollTime = time;
        setUniform(UNIFORM_BUMP_SCROLL_TIME_INDEX, Program.UniformSize.SIZE_1X1, new float[] {this.bumpScrollTime});
    }
    
    /**
     * Keeps the caller's color object itself rather than copying into the stored one.
     */
    public void setRimSpecularColor(RGBAColor rimSpecularColor) {
    	this.rimSpecularColor = rimSpecularColor;
    	setUniform(UNIFORM_RIM_SPECULAR_COLOR_INDEX, Program.UniformSize.SIZE_3X1, this.rimSpecularColor.toFloatArray(false));
    }
    
    public void setRimShininess(float aShininess) {
    	this.rimShininess = aShininess;
    	setUniform(UNIFORM_RIM_SHININESS_INDEX, Program.UniformSize.SIZE_1X1, new float[] {this.rimShininess});
    }
    
}
