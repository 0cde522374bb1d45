/*
 * Configures the cosmic pin program, which takes vertex positions, normals and per-vertex colors
 * along with the combined and normal matrices. Its only adjustable inputs are the key and rim
 * light directions. resetToDefaults binds the attributes and matrices, then creates each light
 * point before calling its setter, because the setters copy into the existing point.
 */
package com.welronix.pbachallenge.object.programconfig;

import com.welronix.pbachallenge.object.ShaderManager;
import com.welronix.ui.gl.Program;
import com.welronix.util.Point3D;

public class CosmicPinFixedLightingConfig extends ProgramConfig implements LightingPositionConfig {

    /**
     * Slot numbers in this config's attribute and uniform lists. Each must match the program's
     * order, which has no texture coordinates or colors.
     */
    private static final int ATTRIBUTE_VERTEX_INDEX = 0;
    private static final int ATTRIBUTE_NORMAL_INDEX = 1;
    private static final int ATTRIBUTE_COLOR_INDEX = 2;

    private static final int UNIFORM_MODEL_VIEW_PROJECTION_MATRIX_INDEX = 0;
    private static final int UNIFORM_NORMAL_MATRIX_INDEX = 1;
    private static final int UNIFORM_KEY_LIGHT_POSITION_INDEX = 2;
    private static final int UNIFORM_RIM_LIGHT_POSITION_INDEX = 3;

    /**
     * Stored positions, which the getters expose. Only their normalized directions are uploaded.
     */
    private Point3D keyLightPosition;
    private Point3D rimLightPosition;

    public CosmicPinFixedLightingConfig() {
        super(ShaderManager.ShaderProgramType.COSMIC_PIN_FIXED_LIGHTING);
    }

    @Override
    public void resetToDefaults() {
        setAttribute(ATTRIBUTE_VERTEX_INDEX, Program.StandardVertexAttribute.VERTEX);
        setAttribute(ATTRIBUTE_NORMAL_INDEX, Program.StandardVertexAttribute.NORMAL);
        setAttribute(ATTRIBUTE_COLOR_INDEX, Program.StandardVertexAttribute.COLOR);

        setUniform(UNIFORM_MODEL_VIEW_PROJECTION_MATRIX_INDEX, Program.StandardUniform.PROJECTION_MODEL_VIEW_MATRIX);
        setUniform(UNIFORM_NORMAL_MATRIX_INDEX, Program.StandardUniform.NORMAL_MATRIX);

        // Key light starts at (1, 1, 1), sent as about (0.577, 0.577, 0.577). Rim light starts at
        // (-5, -2, -2), sent as its unit direction.
        keyLightPosition = new Point3D(1, 1, 1);
        setKeyLightPosition(keyLightPosition);        
        
        rimLightPosition = new Point3D(-5, -2, -2);
        setRimLightPosition(rimLightPosition);
    }

    @Override
    public ShaderManager.ShaderProgramType getType() {
        return ShaderManager.ShaderProgramType.COSMIC_PIN_FIXED_LIGHTING;
    }

    @Override
    public Point3D getKeyLightPosition() {
        return keyLightPosition;
    }

    /**
     * Calling this before resetToDefaults would fail, because keyLightPosition is created only
     * there.
     */
    @Override
    public void setKeyLightPosition(Point3D aPointLightPosition) {
        keyLightPosition.set(aPointLightPosition);
        setUniform(UNIFORM_KEY_LIGHT_POSITION_INDEX, Program.UniformSize.SIZE_3X1, keyLightPosition.normalize().toFloatArray());
    }
    
    @Override
    public Point3D getRimLightPosition() {
        return rimLightPosition;
    }

    @Override
    public void setRimLightPosition(Point3D aPointLightPosition) {
        rimLightPosition.set(aPointLightPosition);
        setUniform(UNIFORM_RIM_LIGHT_POSITION_INDEX, Program.UniformSize.SIZE_3X1, rimLightPosition.normalize().toFloatArray());
    }
}
