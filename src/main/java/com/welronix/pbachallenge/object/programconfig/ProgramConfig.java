package com.welronix.pbachallenge.object.programconfig;

import com.welronix.pbachallenge.object.ShaderManager;
import com.welronix.pbachallenge.views.AlleyView;
import com.welronix.system.crashreport.Asserts;
import com.welronix.ui.gl.Program;
import com.welronix.util.Point3D;

/**
 * A ProgramConfig is a subclass of the OpenGL Program's Config. 
 * @see Program
 * 
 */
public abstract class ProgramConfig extends Program.Config {

	protected ProgramConfig(ShaderManager.ShaderProgramType type) {
		// Binds this inner config to the program instance that the shader manager holds for this
		// type.
		ShaderManager.getInstance().getProgram(type).super();
		// getType is called from the constructor before subclass fields are set, so it must return
		// a constant.
		Asserts.CSAssert(type == getType(), "Invalid type %s for program config %s with type %s", type, getClass(), getType());
		// Runs before subclass constructors and field initializers, so subclass defaults set here
		// can be overwritten by initialized fields.
		resetToDefaults();
	}

	protected ProgramConfig(Program program) {
		program.super();
		resetToDefaults();
	}

    public abstract ShaderManager.ShaderProgramType getType();
	
	public abstract void resetToDefaults();
	
    /**
     * Update the given uniforms with the light positions in
     * device space instead of world space.
     * 
     * @param view The view to get the modelView matrix from
     * @param keyLightPosition The key light position
     * @param keyLightUniformIndex The uniform to update with the key light position
     * @param rimLightPosition The rim light position
     * @param rimLightUniformIndex The uniform to update with the rim light position
     */
    void updateLightPositions(AlleyView view, Point3D keyLightPosition, int keyLightUniformIndex, Point3D rimLightPosition, int rimLightUniformIndex) {
        final float[] modelView = view.getModelView();
        // Transposed rotation part of the model view matrix; translation is ignored so only the
        // light direction is rotated.
        final float[] undoCameraRotation = new float[] { modelView[0], modelView[4], modelView[8], modelView[1], modelView[5], modelView[9],
                modelView[2], modelView[6], modelView[10] };

        // Rotate the light positions
        SetRotatedLightPosition(undoCameraRotation, keyLightPosition, keyLightUniformIndex);
        SetRotatedLightPosition(undoCameraRotation, rimLightPosition, rimLightUniformIndex);
    }

    void SetRotatedLightPosition(final float[] modelViewRotation, Point3D positionField, int uniformIndex) {
        // Normalizes after rotating, so the uniform holds a unit vector even if the input was not.
        final Point3D rotatedPos = multiply_m33_point3d(modelViewRotation, positionField).normalize();
        final float[] floats = new float[] { rotatedPos.x, rotatedPos.y, rotatedPos.z };
        setUniform(uniformIndex, Program.UniformSize.SIZE_3X1, floats);
    }

    Point3D multiply_m33_point3d(final float[] m, final Point3D p) {
        Point3D result = new Point3D();
        // Row-major 3x3 times vector; m holds rows of three.
        result.x = m[0] * p.x + m[1] * p.y + m[2] * p.z;
        result.y = m[3] * p.x + m[4] * p.y + m[5] * p.z;
        result.z = m[6] * p.x + m[7] * p.y + m[8] * p.z;
        return result;
    }

}
