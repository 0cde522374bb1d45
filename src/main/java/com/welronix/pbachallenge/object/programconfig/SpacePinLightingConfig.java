package com.welronix.pbachallenge.object.programconfig;

import com.welronix.pbachallenge.object.ShaderManager;
import com.welronix.ui.gl.Program;

public class SpacePinLightingConfig extends StandardLightingConfig {

    /**
     * Indices continue after the slots used by StandardLightingConfig.
     */
    protected static final int UNIFORM_DISSOLVE_AMOUNT_INDEX = 10;
    protected static final int UNIFORM_TIME_INDEX = 11;

    /**
     * No initializers here, so values written by resetToDefaults during the superclass constructor
     * survive.
     */
    private float dissolveAmount;
    private float time;

    public SpacePinLightingConfig() {
        super(ShaderManager.ShaderProgramType.SPACE_PIN_LIGHTING);
    }

    @Override
    public ShaderManager.ShaderProgramType getType() {
        return ShaderManager.ShaderProgramType.SPACE_PIN_LIGHTING;
    }

    @Override
    public void resetToDefaults() {
        super.resetToDefaults();
        setDissolveAmount(0);
        setTime(0);
    }

    /**
     * Method to set the amount that the pin is "dissolved" or disappearing, on
     * a per pin basis
     * 
     * @param amount
     *            The amount that the pin is "dissolved."
     */
    public void setDissolveAmount(float amount) {
        dissolveAmount = amount;
        setUniform(UNIFORM_DISSOLVE_AMOUNT_INDEX, Program.UniformSize.SIZE_1X1, new float[] { dissolveAmount });
    }

    public float getDissolveAmount() {
        return dissolveAmount;
    }

    /**
     * Method to set the time for the noise texture so it can "scroll". Just
     * send in an accumulated time variable from the view. Maintains a time
     * variable within a 2PI range.
     * 
     * @param time
     *            Time for the noise texture to be keyframed off of.
     */
    public void setTime(float time) {
        // Keep the time variable within a 2PI range
        time %= 2 * Math.PI;
        this.time = time;
        setUniform(UNIFORM_TIME_INDEX, Program.UniformSize.SIZE_1X1, new float[] { this.time });
    }

    public float getTime() {
        return time;
    }

}
