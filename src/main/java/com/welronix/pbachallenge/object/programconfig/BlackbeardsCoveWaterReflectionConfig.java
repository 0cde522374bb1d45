/*
 * Configures the cove's caustic reflection program, which takes vertex positions, texture
 * coordinates and the combined matrix. Two uniforms control how a second texture is mixed in.
 * resetToDefaults sets the texture index to 1 and the mix amount to 0, then binds the attributes
 * and the matrix. Each setter stores the value and uploads it at once.
 */
package com.welronix.pbachallenge.object.programconfig;

import com.welronix.pbachallenge.object.ShaderManager;
import com.welronix.ui.gl.Program;

public class BlackbeardsCoveWaterReflectionConfig extends ProgramConfig {

    /**
     * Slot numbers in this config's attribute and uniform lists; there is no normal attribute.
     */
    protected static final int ATTRIBUTE_VERTEX_INDEX = 0;
    protected static final int ATTRIBUTE_TEX_COORD_INDEX = 1;

    protected static final int UNIFORM_MODEL_VIEW_PROJECTION_MATRIX_INDEX = 0;
    protected static final int UNIFORM_NEXTL_TEXTURE_INDEX = 1;
    protected static final int UNIFORM_TEXTURE_COMBINE_AMOUNT_INDEX = 2;

    public int nextTextureIndex;
    public float textureCombineAmount;

    public BlackbeardsCoveWaterReflectionConfig() {
        super(ShaderManager.ShaderProgramType.BLACKBEARDS_COVE_CAUSTIC_REFLECTION);
    }

    /**
     * Lets subclasses pass their own program type. getType here still returns the caustic
     * reflection type.
     */
    protected BlackbeardsCoveWaterReflectionConfig(ShaderManager.ShaderProgramType type) {
        super(type);
    }

    @Override
    public ShaderManager.ShaderProgramType getType() {
        return ShaderManager.ShaderProgramType.BLACKBEARDS_COVE_CAUSTIC_REFLECTION;
    }

    @Override
    public void resetToDefaults() {

        // Starts with no mix, since the combine amount is 0.
        this.setNextTextureIndex(1);
        this.setTextureCombineAmount(0);

        setAttribute(ATTRIBUTE_VERTEX_INDEX, Program.StandardVertexAttribute.VERTEX);
        setAttribute(ATTRIBUTE_TEX_COORD_INDEX, Program.StandardVertexAttribute.TEXTURE);

        setUniform(UNIFORM_MODEL_VIEW_PROJECTION_MATRIX_INDEX, Program.StandardUniform.PROJECTION_MODEL_VIEW_MATRIX);
    }

    /**
     * Sent as an int uniform, so it names a texture index rather than a blend weight.
     */
    public void setNextTextureIndex(int nextTexture) {
        nextTextureIndex = nextTexture;
        setUniform(UNIFORM_NEXTL_TEXTURE_INDEX, Program.UniformSize.SIZE_1X1, new int[] { nextTexture });
    }

    public void setTextureCombineAmount(float textureCombineAmount) {
        this.textureCombineAmount = textureCombineAmount;
        setUniform(UNIFORM_TEXTURE_COMBINE_AMOUNT_INDEX, Program.UniformSize.SIZE_1X1, new float[] { textureCombineAmount});
    }

}
